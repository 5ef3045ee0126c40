package exc.prt;

/**
 * A printable form. GPrint calls print() once per pass (preview, then the real print job) to
 * draw the form through GPrint.PP.
 */
public interface FormPrint
{
	void print();
}
