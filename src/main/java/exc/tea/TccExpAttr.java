/*
 * Holds a visible flag and a required flag for each of TccExpense.FLD_CNT fields, all true at
 * first. When setObject has attached an object, isVis and isReq pass the stored flag to it and
 * return its answer instead.
 */
package exc.tea;

/* ******************************************************* */
/**
  */
/* ******************************************************* */

public class       TccExpAttr{
  private boolean[]         vis_ = null;
  private boolean[]         req_ = null;
  protected String[][]      str_ = null;
  private TccExpBase      obj_ = null;

public TccExpAttr(){
  int cnt = TccExpense.FLD_CNT;
  vis_ = new boolean[ cnt ];
  set( vis_ );
  req_ = new boolean[ cnt ];
  set( req_ );
  // Two strings for each field, null until set.
  str_ = new String[ cnt ][ 2 ];
}

private void set( boolean[] ba ){
  for ( int i = 0; i < ba.length; i++ ) {
    ba[ i ] = true;
  }
}

protected boolean isVis( int fld ){
  boolean v = vis_[ fld ];
  if ( obj_ != null ) {
    v = obj_.isVis( fld, v );
  }
  return v;
}

protected void setVis( int fld, boolean v ){
  vis_[ fld ] = v;
}

protected boolean isReq( int fld ){
  boolean r = req_[ fld ];
  if ( obj_ != null ) {
    r = obj_.isReq( fld, r );
  }
  return r;
}

protected void setReq( int fld, boolean req ){
  req_[ fld ] = req;
}

protected int count(){
  return TccExpense.FLD_CNT;
}

protected void setObject( TccExpBase obj ){
  obj_ = obj;
}

}

/* ******************************************** End Of File ***** */
