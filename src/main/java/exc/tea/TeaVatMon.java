/*
 * Loads tax tables from G.vars into lookup maps and uses them to work out the tax lines of an
 * expense row. load must run before the other methods, since their lookups read the maps it fills,
 * and it keeps only TEAVAT rows that start with the home country read from CTYID. doVat resolves a
 * place through parseLoc, finds that place's tax ids in vatctyids_ and its rates through
 * vatpctget, then adds, updates or removes rows in the expense's child row 103 while keeping their
 * total in column 85. getVATRecInfo uses the same place and rate look-ups to report reimbursement
 * data. displayVat_ and label_ are shared between load, doVat and the getters.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.gx.G;

import java.util.Hashtable;

public class TeaVatMon
{
  /**
   * Keyed by country plus expense code with no separator; the value is "NEEDCITY" when a rate row
   * for that pair names a specific location, else empty. Read by isTaxed and isTaxedCty.
   */
  private Hashtable ctyexp_ = null;
  /**
   * Keyed country^location^expense code; each value is an array of entries {taxInfo, rates,
   * reduction percents, effective date}, one per matching TEAVAT row, in table order.
   */
  private Hashtable vatpct_ = null;
  /**
   * Keyed country^region, country^ or country^FORMAT; the value is a list of tax ids split on
   * backquotes.
   */
  private Hashtable vatctyids_ = null;
  /**
   * Tax id to its TAXID fields: field 4 "0" marks the hidden tax, "N" a tax not needed, and field
   * 6 "C" a compound tax.
   */
  private Hashtable vatids_ = null;
  /**
   * Holds both directions of the TEACTY field 0/field 6 pair in one map, plus "A@"+field 0 to the
   * whole row, so getCty translates either way.
   */
  private Hashtable vatcty_ = null;
  private boolean needVat_ = false;
  private boolean sumItems_ = true;
  /**
   * Slash-prefixed concatenation of the raw expense-code field of each home-country TEAVAT row;
   * hasVat searches it as a substring.
   */
  private String vatcodes_ = null;
  private String hcty_ = null;
  private String label_ = "";
  /**
   * Last hidden-tax row touched by doVat; cleared by load and at the start of each calculation.
   */
  private GRow displayVat_ = null;

  protected void load()
  {
    displayVat_ = null;
    int i, k;
    String[] rows = G.vars.getTable("TEAVAT");
    Hashtable map = vatpct_ = new Hashtable(Math.max(1, rows.length));
    // country + expense code -> "NEEDCITY" or ""
    Hashtable cityMap = ctyexp_ = new Hashtable(Math.max(1, rows.length));

    // we are only interested in hcty at the momemt
    String[] head = new String[3];
    String hcty = hcty_ = G.vars.getText("CTYID");

    StringBuffer sb = new StringBuffer();
    Object[] entry = null;
    String[] taxInfo = null;
    String[] exps = null;
    double[] pcts;
    double[] pctsR;

    int cnt, j;
    String[] tokens;
    for (i = 0; i < rows.length; i++)
    {
      // Only rows for the home country are loaded, matched by prefix.
      if (rows[i].startsWith(hcty))
      {
        tokens = GUtil.getTokens(rows[i], '^');
        pcts = new double[7];
        // Fields 7 to 13 give up to seven rates; missing slots stay 0.
        cnt = Math.min(tokens.length, 14);
        for (j = 7; j < cnt; j++)
          pcts[j - 7] = GUtil.str2num(tokens[j]);


        // head becomes country, location and expense-code list; taxInfo takes fields 4 to 6 plus
        // the method from field 14, "A" when absent.
        System.arraycopy(tokens, 1, head, 0, 3);
        taxInfo = new String[4];
        System.arraycopy(tokens, 4, taxInfo, 0, 3);
        String method = "A";
        if (tokens.length > 14)
          method = tokens[14];
        double edate = 0.0;
        if (tokens.length > 15)
        {
          String s = tokens[15];
          // Only an exact yyyymmdd string sets a date; otherwise edate stays 0.0.
          if (s.length() == 8)
          {
            int yy = GUtil.str2int(s.substring(0, 4));
            int mm = GUtil.str2int(s.substring(4, 6));
            int dd = GUtil.str2int(s.substring(6));
            edate = WCDate.getDate(yy, mm, dd);
          }
        }
        taxInfo[3] = method;
        sb.append('/');
        sb.append(tokens[3]);
        entry = new Object[4];
        entry[0] = taxInfo;
        entry[1] = pcts;

        // Fields 20 to 26 give reduction percents; missing ones default to 100, which keeps the
        // full tax.
        cnt = Math.min(tokens.length, 27);
        pctsR = new double[7];
        for (j = 20; j < cnt; j++)
          pctsR[j - 20] = GUtil.str2num(tokens[j]);
        for (; j < 27; j++)
          pctsR[j - 20] = 100.0;
        entry[2] = pctsR;
        entry[3] = new Double(edate);

        // A slash-separated code list yields one key per non-empty code, all sharing the same
        // entry object.
        if (head[2].indexOf('/') != -1)
          exps = GUtil.getTokens(head[2], '/');
        else
        {
          exps = new String[1];
          exps[0] = head[2];
        }
        for (k = 0; k < exps.length; k++)
          if (exps[k].length() > 0)
          {
            head[2] = exps[k];
            String key = GUtil.array2str(head, '^');
            Object[] o = (Object[]) map.get(key);
            // Rows with the same key accumulate so vatpctget can choose among them by date.
            if (o == null)
            {
              o = new Object[1];
              o[0] = entry;
            }
            else
            {
              Object[] oa = new Object[o.length + 1];
              System.arraycopy(o, 0, oa, 0, o.length);
              oa[o.length] = entry;
              o = oa;
            }
            map.put(key, o);

            String temp2;
            // With "N" no pair needs a city. Otherwise a location equal to "XXXX" (for "A") or to
            // empty (any other value) counts as country-wide; once any row for the pair names
            // another location, the pair stays "NEEDCITY" even if later rows are country-wide.
            String TCExact = G.vars.getText("TAXCITYEXACT");
            if (TCExact.equals("N"))
              temp2 = "";
            else
            {
              String cityTxt = (TCExact.equals("A") ? "XXXX" : "");
              String temp1 = (String) ctyexp_.get(head[0] + head[2]);
              if (temp1 == null)
                temp2 = (head[1].equals(cityTxt) ? "" : "NEEDCITY");
              else if (temp1.equals("NEEDCITY"))
                temp2 = "NEEDCITY";
              else if (head[1].equals(cityTxt))
                temp2 = "";
              else
                temp2 = "NEEDCITY";
            }
            cityMap.put(head[0] + head[2], temp2);
          }
      }

    }

    vatcodes_ = new String(sb);

    // TEAVATIDS rows: fields 0 and 1 form the key, field 2 is the backquote-separated tax id list.
    rows = G.vars.getTable("TEAVATIDS");
    map = vatctyids_ = new Hashtable(Math.max(1, rows.length));
    sb.setLength(0);
    String[] pair = new String[2];
    for (i = 0; i < rows.length; i++)
    {
      tokens = GUtil.getTokens(rows[i], '^');
      head = GUtil.getTokens(tokens[2], '`');
      if (rows[i].startsWith(hcty))
      {
        sb.append('`');
        sb.append(tokens[2]);
      }

      System.arraycopy(tokens, 0, pair, 0, 2); // cty^code
      map.put(GUtil.array2str(pair, '^'), head);
    }

    new String(sb);

    // needVat_ turns on if any tax is not "N". The hidden tax ("0") also sets sumItems_ from field
    // 5 when present, and label_ from field 2, else field 1; a later hidden row overrides an
    // earlier one.
    rows = G.vars.getArray("TAXID");
    map = vatids_ = new Hashtable(Math.max(1, rows.length));
    needVat_ = false;
    sumItems_ = true;
    for (i = 0; i < rows.length; i++)
    {
      tokens = GUtil.getTokens(rows[i], '~');
      if (!tokens[4].equals("N"))
      {
        needVat_ = true;
        if (tokens[4].equals("0") && tokens.length > 5)
          sumItems_ = tokens[5].equals("Y");
      }
      if (tokens[4].equals("0"))
      {
        label_ = tokens[1];
        if (tokens[2].length() > 0)
          label_ = tokens[2];
      }
      map.put(tokens[0], tokens);
    }

    // Field 0 and field 6 are stored as keys of each other, so getCty(a) returns b and getCty(b)
    // returns a.
    rows = G.vars.getTable("TEACTY");
    map = vatcty_ = new Hashtable(Math.max(1, rows.length));
    for (i = 0; i < rows.length; i++)
    {
      tokens = GUtil.getTokens(rows[i], '^');
      map.put(tokens[0], tokens[6]);
      map.put(tokens[6], tokens[0]);
      map.put("A@" + tokens[0], tokens);
    }
  }

  public String getCty(String code)
  {
    return (String) vatcty_.get(code);
  }

  public GRow getDisplayTax()
  {
    return displayVat_;
  }

  public boolean needVat()
  {
    return needVat_;
  }

  /**
   * A code matches if it appears anywhere inside any row's code list.
   */
  public boolean hasVat(String code)
  {
    return (vatcodes_.indexOf(code) != -1);
  }

  protected String[] parseLoc(GRow exp, boolean cvis, int loctype, boolean regind)
  {
    // Takes the country from column 32, falling back to column 25 when empty, and the free-text
    // location from column 30.
    String cur = exp.getText(32);
    if (cur.equals(""))
      cur = exp.getText(25);
    String loc = exp.getText(30);

    return parseLoc(cur, loc, cvis, loctype, regind);
  }

  /**
   * Splits the location on commas into country, region and city. With two parts a domestic
   * location (loctype 0) is region,city in the home country, a foreign one is country,city; one
   * part is a country for foreign places, otherwise a city or, with regind, a region. Country
   * parts go through getCty and are dropped when unknown. Example: domestic "R,C" gives {hcty_, R,
   * C}.
   */
  protected String[] parseLoc(String cc, String s, boolean cvis, int loctype, boolean regind)
  {
    String cty = null;
    String region = "";
    String city = "";
    String temp;
    String[] parts;
    int len;
    boolean dom = (loctype == 0);
    boolean cciscty = (null != getCty(cc));
    if (cvis && s.length() > 0)
    {
      parts = GUtil.getTokens(s, ',');
      len = parts.length;
      if (len == 3)
      {
        temp = getCty(parts[0]);
        if (temp != null)
          cty = temp;
        region = parts[1];
        city = parts[2];
      }

      if (len == 2)
      {
        if (dom)
        {
          cty = hcty_;
          region = parts[0];
          city = parts[1];
        }
        else
        {
          temp = getCty(parts[0]);
          if (temp != null)
            cty = temp;
          city = parts[1];
        }
      }
      if (len == 1)
      {
        if (dom)
          cty = hcty_;
        else
        {
          temp = getCty(parts[0]);
          if (temp != null)
            cty = temp;
        }
        if (dom || cty == null)
          if (!regind)
            city = parts[0];
          else
            region = parts[0];
      }
    }

    // When the text gave no country, cc is used only if it is a known TEACTY key; the result never
    // holds null.
    if (cty == null && cciscty)
      cty = cc;
    if (cty == null)
      cty = "";

    String[] out = new String[3];
    out[0] = cty;
    out[1] = region;
    out[2] = city;
    return out;
  }

  /**
   * Returns field 3 of the TEACTY row for cty; any failure, including an unknown country, returns
   * cty itself.
   */
  protected String getCurs(String cty)
  {
    try
    {
      return ((String[]) vatcty_.get("A@" + cty))[3];
    }
    catch (Exception e)
    {
      return cty;
    }
  }

  /**
   * op 0 reports whether the hidden tax should be shown; op 1 recomputes the tax rows of exp; op 2
   * does the same as op 1 but takes the place already stored in columns 32, 31 and 105 and builds
   * te from the expense type's configured object. Returns false when no tax id or rate applies,
   * after clearing row 103 and column 85 for calculations.
   */
  public boolean doVat(int op, GRow exp, GRow parent, boolean card, String hcur, boolean cvis, int loctype, TccExpBase te, boolean regind, double amtexp)
  {
    GRow tmpExp = null;
    String[] sa = null;
    TccExp tx = null;
    if (op == 2)
    {

      sa = new String[3];
      sa[0] = exp.getText(32);
      sa[1] = exp.getText(31);
      sa[2] = exp.getText(105);
      tx = TccBase.exp.get(exp.getText(0));
      if (tx != null)
      {
        String s = tx.getObject();
        te = (TccExpBase) TccBase.loadObject("exc.tea." + s);
        te.setData(tx);
      }
      else
        te = null;
    }
    else
      sa = parseLoc(exp, cvis, loctype, regind);

    String cty = sa[0];
    String region = sa[1];
    String city = sa[2];
    String lcty = sa[0];
    String lregion = sa[1];
    String lcity = sa[2];

    // The resolved place is written back, which is where op 2 reads it from.
    exp.setText(32, sa[0]);
    exp.setText(31, sa[1]);
    exp.setText(105, sa[2]);

    // first look for format rule
    StringBuffer sb = new StringBuffer(100);
    sb.append(cty);
    sb.append('^');
    sb.append("FORMAT");
    String key = sb.toString();
    // A FORMAT list, when present, gives each tax id its rate slot: its position in that list.
    // Without it, the id's own position in the id list is the slot.
    String format[] = (String[]) vatctyids_.get(key);

//  order of look-up for tax id(s)
//  1. cty+region
//  2. cty

    sb.setLength(0);
    sb.append(cty);
    sb.append('^');
    sb.append(region);

    key = sb.toString();
    sa = (String[]) vatctyids_.get(key);

    // Falls back to the country-wide id list when no region-specific one exists.
    if (sa == null)
    {
      key = cty + '^';
      sa = (String[]) vatctyids_.get(key);
    }

    String code = exp.getText(0);

    Object[] res;
    GRow vat;
    String codep;
    if (parent != null)
    {
      codep = parent.getText(0);

      // Whenever a non-advance parent has a rate record, te switches to the parent's expense
      // object; only flag "Y" in the record also makes rates come from the parent's code.
      if (!TccBase.isAdvance(codep))
      {
        res = vatpctget(lcty, lregion, lcity, codep, parent.getDate(2));
        if (res != null)
        {
          if (((String[]) res[0])[0].equals("Y"))
          {
            code = codep;
          }
          if (op == 1)
          {
            TccItemize sp = (TccItemize) G.createObject("exc.tea.TccItemize");
            te = sp.getParentExpense();
          }
          else if (op == 2)
          {
            tx = TccBase.exp.get(codep);
            if (tx != null)
            {
              String s = tx.getObject();
              te = (TccExpBase) TccBase.loadObject("exc.tea." + s);
              te.setData(tx);
            }
          }
        }
      }
    }

    // From here op 2 follows the op 1 path.
    if (op == 2)
      op = 1;

    // With no configured tax ids, the expense object may supply them.
    if (sa == null && te != null)
    {
      sa = te.adjustVatCty(exp, parent, hcty_, cty, region, city, code);
    }

    if (sa != null)
    {
      int i;
      int index;
      String[] info;
      if (op == 0)
      {
        for (i = 0; i < sa.length; i++)
        {

          // Returns at the first hidden tax with a slot: false without a rate record, otherwise
          // visible unless the expense code occurs in the record's field 1, and only if te also
          // agrees. Ids missing from the FORMAT list are skipped.
          if (format == null)
            index = i;
          else
            index = GUtil.find(format, sa[i]);

          if (index != -1)
          {

            info = (String[]) vatids_.get(sa[i]);
            // hidden taxes only
            if (info[4].equals("0"))
            {
              res = vatpctget(lcty, lregion, lcity, code, exp.getDate(2));
              label_ = info[1];
              if (info[2].length() > 0)
                label_ = info[2];

              if (res == null)
                return false;

              String[] parms = (String[]) res[0];
              boolean b = (parms.length < 2 || parms[1].indexOf(code) == -1);
              if (te != null)
                b = b & te.isVatVisible(exp, parent, card, hcur, cty, code);
              return b;
            }
          }

        }
      }
      else
      {
        vat = null;
        displayVat_ = null;

        double d0, d1;
        res = vatpctget(lcty, lregion, lcity, code, exp.getDate(2));
        if (res != null)
        {

          double[] pcts = (double[]) res[1];
          double[] daReducePct = (double[]) res[2];
          String[] vp = (String[]) res[0];
          String[] vRec = getVREC(vp);
          boolean calcit;

          // first, remove "obsolete" vats
          vat = exp.getRow(103);
          vat.setName("VAT");
          int cnt = vat.count();

          for (i = cnt - 1; i >= 0; i--)
          {
            key = vat.getRow(i).getText(0);
            if (GUtil.find(sa, key) == -1)
              vat.delete(i);
          }

          GRow gra;
          d0 = amtexp;
          // Double.MAX_VALUE means no amount was passed, so the expense amount in column 3 is
          // used.
          if (d0 == Double.MAX_VALUE)
            d0 = exp.getNumber(3);
          int dec = exp.number(3).getDecimal();
          int decusd = exp.number(4).getDecimal();
          double rate = exp.getNumber(27);
          boolean bNew;
          boolean isOk = true;
          String method;
          double pct, pctReduce, taxamt, taxamtreduce;
          int ln = sa.length;

          // Compound taxes ("C" in field 6) are placed after the regular ones, each keeping its
          // original position for slot lookup when there is no FORMAT list.
          GVector rtypes = new GVector(ln);
          GVector ctypes = new GVector(ln);
          Object[] pair;
          for (i = 0; i < ln; i++)
          {
            info = (String[]) vatids_.get(sa[i]);
            pair = new Object[2];
            pair[0] = info;
            pair[1] = new Integer(i);
            if (info.length > 6 && info[6].equals("C"))
              ctypes.addElement(pair);
            else
              rtypes.addElement(pair);
          }

          i = 0;
          Object[][] ordered = new Object[ln][];
          int[] idxs = new int[ln];

          int k;
          int cntr = rtypes.size();
          for (k = 0; k < cntr; k++)
            ordered[i++] = (Object[]) rtypes.elementAt(k);

          int cntc = ctypes.size();
          for (k = 0; k < cntc; k++)
            ordered[i++] = (Object[]) ctypes.elementAt(k);

          // Rates are summed separately for regular and compound taxes; slots outside the rate
          // array add nothing.
          double totpctc = 0.0;
          double totpctr = 0.0;
          String[][] vids = new String[ln][];
          for (i = 0; i < ln; i++)
          {
            pair = ordered[i];
            vids[i] = info = (String[]) pair[0];

            if (format == null)
              index = ((Integer) pair[1]).intValue();
            else
              index = GUtil.find(format, info[0]);

            idxs[i] = index;

            if (index != -1 && index < pcts.length)
              if (i < cntr)
                totpctr += pcts[index];
              else
                totpctc += pcts[index];
          }

          // d0 is treated as tax-inclusive and the pre-tax base is backed out. Example: d0 118.8
          // with a regular 10% and a compound 8% gives 118.8 / (1.1 × 1.08) = 100, so the regular
          // tax is 10 and the compound tax (100 + 10) × 8% = 8.8, adding back to 118.8.
          double baseamt = d0 / ((1.0 + totpctr / 100.0) * (1.0 + totpctc / 100.0));
          double tottaxr = 0.0;

          double tot = 0.0;

          double number;
          for (i = 0; i < vids.length; i++)
          {
            info = vids[i];
            calcit = false;
            gra = vat.findRow(0, info[0]);

            index = idxs[i];

            if (index != -1)
            {
              d1 = 0.0;
              bNew = (gra == null);
              if (bNew)
                gra = new GRow();

              gra.setText(0, info[0]);
              gra.setText(6, info[4]);
              gra.setText(2, cty);
              gra.setText(3, region);
              gra.setText(1, info[1]);
              gra.setNumber(4, pcts[index]);
              gra.setText(5, info[3]);
              gra.setText(6, info[4]);

              // check for exceptions
              tmpExp = (parent != null && exp.getText(17).equals("")) ? parent : exp;
              isOk &= (info[3].equals("N") ||
                  (vRec == null && tmpExp.getText(17).equals(GUtil.YES)) ||
                  (vRec != null && vRec[2].equals("N") && tmpExp.getText(17).equals(GUtil.YES)) ||
                  (vRec != null && vRec[2].equals("Y") && tmpExp.getText(17).equals(GUtil.YES) &&
                  tmpExp.getText(114).equals(GUtil.YES)) ||
                  (vRec != null && vRec[1].equals("N") && d0 < tmpExp.getNumber(14) && d0 >= GUtil.str2num(vRec[0])));

              // no vat if policy exception
              isOk &= exp.getText(13).equals("REIM");

              if (isOk)
              {
                if (bNew)
                  vat.addRow(gra);
                else
                  d1 = gra.getNumber(7);

                // An existing hidden-tax row keeps its stored amount (calcit false) and becomes
                // the display row; a new one is calculated.
                if (needVat_ && gra.getText(6).equals("0"))
                {
                  gra.setNumber(7, d0); // amount purchase
                  gra.setNumber(8, exp.getNumber(85));
                  displayVat_ = gra;
                  calcit = bNew;
                }
                else
                  calcit = true;
                gra.setNumber(7, d0); // amount purchase
                pct = pcts[index];
                pctReduce = daReducePct[index];
                // Any "F" in the record's method field selects a fixed calculation on the full
                // amount d0; otherwise rates apply to the backed-out base.
                method = ((String[]) res[0])[3].indexOf("F") != -1 ? "F" : "A";
                gra.setText(12, method);
                gra.setNumber(11, pctReduce);

                taxamt = taxamtreduce = 0.0;

                // A negative rate, like an existing hidden row, keeps the amount already in column
                // 8.
                if (pct >= 0.0 && calcit)
                {
                  if (method.equals("A"))
                  {
                    if (i < cntr)
                      taxamt = baseamt * (pct / 100.0);
                    else
                      taxamt = (baseamt + tottaxr) * (pct / 100.0);

                    // The reduction percent scales the tax kept on the row; 100 keeps it whole.
                    taxamtreduce = taxamt * (pctReduce / 100.0);
                    taxamtreduce = GUtil.round(taxamtreduce, dec);
                    taxamt = GUtil.round(taxamt, dec);
                    gra.setNumber(8, taxamtreduce); // amount vat
                    exp.setNumber(85, taxamtreduce);
                  }
                  else // fixed
                  {
                    taxamt = GUtil.round(d0 * (pct / 100.0), dec);
                    taxamtreduce = taxamt * (pctReduce / 100.0);
                    taxamtreduce = GUtil.round(taxamtreduce, dec);
                    gra.setNumber(8, taxamtreduce); // ammount vat
                    exp.setNumber(85, taxamtreduce);
                  }

                  // Converts the kept tax with the rate in column 27, rounded to column 4's
                  // decimals.
                  gra.setNumber(9, GUtil.round((taxamtreduce / rate), decusd)); // amountus vat
                }
                else
                  taxamtreduce = taxamt = number = gra.getNumber(8);

                if (te != null)
                {
                  te.adjustVat(gra, exp, parent, hcty_, cty, region, city, code, dec, decusd, rate, method,
                      pctReduce);
                }
                // tottaxr sums unreduced regular taxes; column 85 holds the running sum of row
                // amounts after any te adjustment.
                if (i < cntr)
                  tottaxr += taxamt;
                tot += gra.getNumber(8);
                exp.setNumber(85, tot);

                // Rows that end with zero tax are removed.
                if (gra.getNumber(8) == 0.0)
                  vat.delete(vat.find(gra));

              }
              else if (!bNew)
                vat.delete(vat.find(gra));

            }
          }

          // With no tax at all the child row and the total are cleared.
          if (tot == 0.0)
          {
            exp.setRow(103, null);
            exp.setNumber(85, 0.0);
          }
          return isOk;
        }

      }

    }

    if (op == 1)
    {
      exp.setRow(103, null);
      exp.setNumber(85, 0.0);
    }
    return false;
  }

  /**
   * Returns a row holding a reimbursement amount and flag, or null when no rate record has a
   * three-part field 2. The parent's record is used only if its flag is "Y" and it yields one;
   * otherwise the expense's own. The amount is vRec[0] when vRec[1] is "Y", else amtrec.
   */
  public GRow getVATRecInfo(GRow exp, GRow parent, boolean cvis, int loctype, boolean regind, double amtrec)
  {
    GRow gr = null;

    String[] loc = parseLoc(exp, cvis, loctype, regind);

    String cty = loc[0];
    String region = loc[1];
    String city = loc[2];

    String code = exp.getText(0);

    // Consider policy from parent if expense has no policy defined
    Object[] res = null;
    String codep;
    String[] vRec = null;

    if (parent != null)
    {
      codep = parent.getText(0);
      if (!TccBase.isAdvance(codep))
      {
        res = vatpctget(cty, region, city, codep, parent.getDate(2));
        if (res != null)
        {
          String[] vp = (String[]) res[0];
          if (vp[0].equals("Y"))
          {
            vRec = getVREC(vp);
          }
        }
      }
    }

    // Get reimbursed info for expense if there is no parent with reimbursed info
    if (vRec == null)
    {
      res = vatpctget(cty, region, city, code, exp.getDate(2));
      if (res != null)
      {
        String[] vp = (String[]) res[0];
        vRec = getVREC(vp);
      }
    }

    if (vRec != null)
    {
      gr = new GRow();
      if (vRec[1].equals("Y"))
        gr.addNumber(GUtil.str2num(vRec[0]));
      else
        gr.addNumber(amtrec);

      gr.addText(vRec[2]);
    }
    else
    {
      gr = null;
    }

    return gr;
  }

  /**
   * Splits field 2 of a rate record on backquotes; anything other than exactly three parts gives
   * null.
   */
  private String[] getVREC(String[] vp)
  {
    String[] vRec = null;

    if (vp.length > 2 && vp[2].trim().length() > 0)
    {
      vRec = GUtil.getTokens(vp[2].trim(), '`');
      if (vRec.length != 3)
        vRec = null;
    }
    return vRec;
  }

  /**
   * Tries six keys from most to least specific: with the expense code at city, region and country
   * level, then the same three with no code. The first key found decides: a single entry is
   * returned regardless of date; among several, the latest effective date not after expdate wins,
   * or null if none qualifies, without trying less specific keys.
   */
  private Object[] vatpctget(String lcty, String lregion, String lcity, String code, double expdate)
  {
    // called to find a specific %

    String[][] cases =
      { { lcty, lregion, lcity, code }, { lcty, lregion, "", code }, { lcty, "", "", code }, { lcty, lregion, lcity, "" }, { lcty, lregion, "", "" },
          { lcty, "", "", "" } };

    String[] c;
    Object[] o = null, or;
    Object[] oa;
    Double db;
    StringBuffer sb = new StringBuffer();
    double d;
    double lastd;

    for (int i = 0; i < cases.length; i++)
    {
      c = cases[i];
      sb.setLength(0);
      sb.append(c[0]);
      sb.append('^');
      sb.append(c[1]);

      // Region and city are joined by a comma only when both exist. Example: country X, region R,
      // city C, code E gives "X^R,C^E"; with no region it gives "X^C^E".
      if (c[2].length() > 0)
      {
        if (c[1].length() > 0)
          sb.append(',');
        sb.append(c[2]);
      }

      sb.append('^');

      if (c[3].length() > 0)
        sb.append(c[3]);

      o = (Object[]) vatpct_.get(new String(sb));
      if (o != null)
      {
        if (o.length == 1)
        {
          return (Object[]) o[0];
        }
        or = null;
        lastd = Double.NEGATIVE_INFINITY;
        for (int j = 0; j < o.length; j++)
        {
          oa = (Object[]) o[j];
          db = (Double) oa[3];
          d = db.doubleValue();
          if (expdate >= d)
          {
            if (d > lastd)
            {
              or = oa;
              lastd = d;
            }
          }
        }
        return or;
      }
    }
    return o;
  }

  /**
   * Marks the tax id as hidden ("0") by changing the array held in vatids_, which doVat then
   * reads, and turns on needVat_; an unknown id throws inside the try and changes nothing.
   */
  public void showTax(String tax)
  {
    try
    {
      String[] info = (String[]) vatids_.get(tax);
      info[4] = "0";
      needVat_ = true;
    }
    catch (Exception e)
    {
    }
  }

  public String getLabel()
  {
    return label_;
  }

  public boolean sum2parent()
  {
    return sumItems_;
  }

  /**
   * True when load saw any home-country rate row for this country and expense code.
   */
  public boolean isTaxed(String cty, String expcode)
  {
    return (ctyexp_.get(cty + expcode) != null);
  }

  /**
   * True only when that pair was marked as needing a city.
   */
  public boolean isTaxedCty(String cty, String expcode)
  {
    String gotCity = (String) ctyexp_.get(cty + expcode);
    if (gotCity == null)
      return false;

    return gotCity.equals("NEEDCITY");
  }

}
