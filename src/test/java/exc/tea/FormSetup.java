package exc.tea;

import exc.com.GRow;
import exc.fe.FeProfile;
import exc.gx.G;
import exc.gx.GPanel;
import exc.gx.GuiSetup;

/**
 * A started expense form as the logon and the report leave it, on the least configuration: the
 * home country 840 (US, dollars) and Britain (pounds), one per diem expense MEALS (code M) with a
 * TEAPD rate of 50 in Boston, location exceptions LOCS of two US and one British city,
 * optional itemizing into any expense, a category expense GRND of PARK, and a private car at 0.65
 * a mile for the mileage expense MLG.
 */
public final class FormSetup
{
    static final String[][] TABLES = {
        // TEACTY: id^^^currencies^^^code (TeaVatMon maps id and code, GXExrMon takes the currencies)
        {"TEACTY", "840^^^USD^^^US", "826^^^GBP^^^GB"},
        {"TEAECFG", "USD^USD^2", "GBP^GBP^2"},
        {"TEAERATES", "USD^1", "GBP^0.8"},
        // TEAPD: home^country^region,city^pd code^currency^valid day^four rates
        {"TEAPD", "840^840^Boston^M^USD^0^50^^^"},
        {"LOCS", "840^Boston", "840^Chicago", "826^London"},
        // TEACARID: country^id^type^in the profile^date, plate, miles shown^counted^description
        {"TEACARID", "840^PC^P^Y^Y^Y^Y^N^Private car"},
        // TEACARMLG: id^from^low^high^rate
        {"TEACARMLG", "PC^20000101^0^0^0.65"}};

    private FormSetup()
    {
    }

    /** The configuration, the services of TccBase, the exchange rates and location lists loaded. */
    public static void load() throws Exception
    {
        GuiSetup.init();
        GuiSetup.loadLanguage();
        GuiSetup.loadVars(TABLES, "CTYID=840", "PCUR=USD", "PDTYPE=US~MEALS^M", "LOCEX=LOCS~YY", "ITEMXXX=N!", "PITEMXXX=N!",
            "EXP=MEALS~Meals^Meals~NNYY~TeaExpBase~meals~~SYS_REIM~~SYS_NPAY",
            "EXP=TAXI~Taxi^Taxi fares~NNYY~TeaExpBase~taxi~~SYS_REIM~~SYS_NPAY",
            "EXP=GRND~Ground^Ground transport~NNYY~TeaExpBase~ground~~SYS_REIM~~SYS_NPAY",
            "EXP=PARK~Parking^Parking~NNYY~TeaExpBase~park~~SYS_REIM~~SYS_NPAY", "CATGRND=/PARK/",
            "EXP=MLG~Mileage^Miles driven~NNYY~TeaExpMileage~car~~SYS_REIM~~SYS_NPAY", "UDMEAS=miles",
            "LIST.REIM=SYS_REIM~N~N~V~REIM^REIM~NORE^NORE");
        G.exr.clear();
        G.exr.load();
        G.loadLists(null);
        G.exr.setPCur();
        GRow profile = new GRow();
        profile.setText(FeProfile.EMPID, "TEST");
        // as TccBase.onStartEx: the services, the location lists, the itemizing flags and the
        // accounting indicator
        TccBase.loadServices(profile);
        TccExpBase.loadLocEx();
        TccBase.exp.initItemize();
        TccBase.acctInd_ = G.data.getRow("CLM").defineText(35);
    }

    /**
     * A new expense spread (its constructor makes the expense form) and the form started in a
     * panel of its own, as the spread holds it.
     */
    public static TccSpread open() throws Exception
    {
        TccSpread sp = new TccSpread();
        TccExpense e = form();
        GuiSetup.open(new GPanel(false)
        {
            public void onStart()
            {
                setSize(700, e.getCalcCY() + 10);
                add(5, 5, 690, e.getCalcCY(), e);
                showPanel(e, true);
            }
        });
        return sp;
    }

    /** The expense form of the spread. */
    public static TccExpense form()
    {
        return (TccExpense) G.getObject("exc.tea.TccExpense");
    }
}
