/*
 * Loads the car, mileage-rate and car-relation tables for the current country, fixes two yearly
 * periods from the tax date, and records each profile car's starting miles per period from the
 * profile's accumulated "CAR" rows. Mileage amounts are then priced by picking rate bands by date
 * and running miles and splitting a claim across bands when it crosses a band's upper limit. load
 * must run first, because every other method reads the fields it fills. When a car has more than
 * one rate row, calcCar re-prices every related expense in date order and writes the amounts back
 * into those expense rows. getAccum and getAccumNew build the plate, period and miles rows that
 * getAccumMiles later sums.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.com.WCDate;
import exc.fe.FeProfile;
import exc.gx.G;

public class TeaCarMon {
	/**
	 * Column indexes of a car row in the profile's CARS row; load fills CAR_EDATE, CAR_EXISTS and
	 * CAR_OBJECT.
	 */
	protected static final int CAR_ID = 0;
	protected static final int CAR_DESC = 1;
	protected static final int CAR_PLATE = 2;
	protected static final int CAR_DATE = 3;
	protected static final int CAR_SMILES = 4;
	protected static final int CAR_EDATE = 5;
	protected static final int CAR_EXISTS = 6;
	protected static final int CAR_TRACK = 7;
	protected static final int CAR_OBJECT = 8;

	/**
	 * Token positions in a '^'-separated TEACARID table row.
	 */
	protected static final int CARID_CTY = 0;
	protected static final int CARID_ID = 1;
	protected static final int CARID_TYPE = 2;
	protected static final int CARID_INPROF = 3;
	protected static final int CARID_DATE = 4;
	protected static final int CARID_PLATE = 5;
	protected static final int CARID_TRACK = 6;
	protected static final int CARID_EXP = 7;
	protected static final int CARID_DESC = 8;

	/**
	 * Token positions in a TEACARMLG row; PERALLOW and RATE2 may be absent, which findRates checks
	 * by array length.
	 */
	protected static final int CARMLG_ID = 0;
	protected static final int CARMLG_DATE = 1;
	protected static final int CARMLG_LOW = 2;
	protected static final int CARMLG_HIGH = 3;
	protected static final int CARMLG_RATE = 4;
	protected static final int CARMLG_PERALLOW = 5;
	protected static final int CARMLG_RATE2 = 6;

	/**
	 * A TEACARREL row links a car id to one related car id.
	 */
	protected static final int CARREL_ID = 0;
	protected static final int CARREL_IDTO = 1;

	/**
	 * Columns of the intermediate rows that getAccum groups.
	 */
	protected static final int PLATE = 0;
	protected static final int DATE = 1;
	protected static final int MILES = 2;

	/**
	 * Columns of the detail row that calcCarAmt adds to the output for each band it prices.
	 */
	protected static final int OUT_DATE = 0;
	protected static final int OUT_MILES = 1;
	protected static final int OUT_MLGRATE = 2;
	protected static final int OUT_PASSRATE = 3;
	protected static final int OUT_AMT = 4;
	protected static final int OUT_PMILES = 5;
	protected static final int OUT_PMLGRATE = 6;
	protected static final int OUT_PPASSRATE = 7;
	protected static final int OUT_PAMT = 8;

	/**
	 * Column indexes of the plate and total miles in an expense row.
	 */
	protected static final int EXP_MILES = 55;
	protected static final int EXP_PLATE = 65;

	/**
	 * Rate rows kept by load for this country's car ids.
	 */
	private GVector carmlg_ = null;
	private GVector carids_ = null;
	private GVector carrel_ = null;
	/**
	 * Cars not held in the profile, as rows whose plate is the description in parentheses and
	 * whose start miles are 0.
	 */
	private GRow pcars_ = null;
	/**
	 * Start dates of the earlier and the later yearly period.
	 */
	private double[] anndate_ = new double[2];
	/**
	 * One copy of each profile car per period, with its period bounds and starting miles; getMiles
	 * searches it.
	 */
	private GRow grStarts_ = null;


	public void load(GRow profile) {
		String cty = G.vars.getText("CTYID");
		String[] sa = G.vars.getTable("TEACARID");
		GVector vv = new GVector(sa.length);
		GRow pcars = new GRow();
		String ids = "";
		String[] sa1;

		for (int i = 0; i < sa.length; i++) {
			sa1 = GUtil.getTokens(sa[i], '^');
			if (sa1[CARID_CTY].equals(cty)) {
				// Builds a list like "/A/B" of this country's ids; mileage rows are kept below
				// when their id occurs in it.
				ids += "/" + sa1[CARID_ID];
				vv.addElement(sa1);
				// Cars marked "N" get a row in pcars_, so getCarsAll can still price them by id.
				if (sa1[CARID_INPROF].equals("N")) {
					GRow grc = new GRow();
					grc.setText(CAR_ID, sa1[CARID_ID]);
					grc.setText(CAR_DESC, sa1[CARID_DESC]);
					grc.setText(CAR_PLATE, "(" + sa1[CARID_DESC] +")");
					grc.setDate(CAR_DATE, 0);
					grc.setNumber(CAR_SMILES, 0);
					pcars.addRow(grc);
				}
			}
		}
		carids_ = vv;
		pcars_ = pcars;
		sa = G.vars.getTable("TEACARMLG");
		vv = new GVector(sa.length);
		for (int i = 0; i < sa.length; i++) {
			sa1 = GUtil.getTokens(sa[i], '^');
			if (ids.indexOf(sa1[CARMLG_ID]) != -1)
				vv.addElement(sa1);
		}
		carmlg_ = vv;
		sa = G.vars.getTable("TEACARREL");
		vv = new GVector(sa.length);
		for (int i = 0; i < sa.length; i++) {
			sa1 = GUtil.getTokens(sa[i], '^');
			vv.addElement(sa1);
		}
		carrel_ = vv;

		// find the next tax date after today; the two tax years before it start the periods
		double d;
		String s = G.vars.getText("TAXDATE");
		// Only the month and day of TAXDATE are used; the year comes from today.
		if (s.length() != 8) {
			s = "20000101";
		}
		int yy;
		int mm;
		int dd;
		double t = G.today();
		yy = WCDate.getYear(t);
		mm = GUtil.str2int(s.substring(4, 6));
		dd = GUtil.str2int(s.substring(6));
		d = WCDate.getDate(yy, mm, dd);
		// Moves forward a year at a time until the tax date is after today. With TAXDATE
		// 20000406 and today 1 May 2024, this gives 6 April 2025, so the periods start on 6 April
		// 2023 and 6 April 2024.
		while(t >= d) {
			yy++;
			d = WCDate.getDate(yy, mm, dd);
		}
		anndate_[0] = WCDate.getDate(yy - 2, mm, dd);
		anndate_[1] = WCDate.getDate(yy - 1, mm, dd);

		GRow gr = getCars(profile);
		int cnt = gr.count();
		GRow gra;
		GRow grb;
		GRow grOut = new GRow();
		int cntj = anndate_.length;
		// Each profile car is copied once per period, and each copy ends where the next period
		// starts; the last copy gets Double.MAX_VALUE as its end, so the later period stays open.
		for (int i = 0; i < cnt; i++) {
			gra = gr.getRow(i);
			for (int j = 0; j < cntj; j++) {
				grb = (GRow)gra.copy();
				grb.setDate(CAR_DATE, anndate_[j]);
				if (j+1 < cntj) {
					d = anndate_[j+1];
				} else {
					d = Double.MAX_VALUE;
				}
				grb.setDate(CAR_EDATE, d);
				grb.setText(CAR_PLATE, grb.getText(CAR_PLATE));
				// Only the last-period copy points back to the profile row, so the profile row
				// gets the later period's start miles and exists flag.
				if (j+1 == cntj)
					grb.setObject(CAR_OBJECT, gra);
				grOut.addRow(grb);
			}
		}
		GRow accum = FeProfile.getAccum(profile);
		cntj = accum.count();
		cnt = grOut.count();
		double[] da = new double[1];
		boolean exists;
		// Each copy's start miles are the accumulated miles for its plate dated within its own
		// period.
		for (int i = 0; i < cnt; i++) {
			gra = grOut.getRow(i);
			String plate = gra.getText(CAR_PLATE);
			double date = gra.getDate(CAR_DATE);
			double edate = gra.getDate(CAR_EDATE);
			exists = getAccumMiles(profile, da, plate, date, edate);
			gra.setNumber(CAR_SMILES, da[0]);
			GRow cgr = (GRow)gra.getObject(CAR_OBJECT);
			if (cgr != null) {
				cgr.setNumber(CAR_SMILES, da[0]);
				cgr.setText(CAR_EXISTS, exists ? "Y" : "N");
			}

		}
		grStarts_ = grOut;
	}

	protected boolean getAccumMiles(GRow profile, double[] da, String plate) {
		return getAccumMiles(profile, da, plate, getSinceDate(), Double.MAX_VALUE);
	}

	/**
	 * Sums column 3 of every "CAR" accumulation row whose plate matches and whose date lies in
	 * [date, edate), and returns the sum in da[0]. The return value is true when any "CAR" row
	 * exists for the plate, whatever its date.
	 */
	private boolean getAccumMiles(GRow profile, double[] da, String plate, double date, double edate) {
		GRow grb;
		double adate;
		double d;
		boolean exists = false;

		GRow accum = FeProfile.getAccum(profile);
		int cntj = accum.count();
		d = 0.0d;
		for (int j = 0; j < cntj; j++) {
			grb = accum.getRow(j);
			if (!grb.getText(0).equals("CAR"))
				continue;
			if (grb.getText(1).equals(plate)) {
				exists = true;
				adate = grb.getDate(2);
				if (adate >= date && adate < edate) {
					d += grb.getNumber(3);
				}
			}
		}
		da[0] = d;

		return exists;
	}

	/**
	 * Start of the later period, whose range is open-ended.
	 */
	protected double getSinceDate() {
		return anndate_[1];
	}

	protected GVector getProfileCars() {
		GVector vv = carids_;
		int cnt = vv.size();
		GVector out = new GVector(cnt);
		String[] sa;
		for (int i = 0; i < cnt; i++) {
			sa = (String[])vv.elementAt(i);
			if (sa[CARID_INPROF].equals("Y"))
				out.addElement(sa);
		}
		return out;
	}

	protected String getCarType(String id) {
		String s = "";
		String[] sa = getCar(id);
		if (sa != null) {
			s = sa[CARID_TYPE];
		}
		return s;
	}

	/**
	 * Linear search of carids_ that returns the first matching position, or -1.
	 */
	private int indexOf(String id) {
		GVector vv = carids_;
		int cnt = vv.size();
		String[] sa;
		for (int i = 0; i < cnt; i++) {
			sa = (String[])vv.elementAt(i);
			if (sa[CARID_ID].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	protected String[] getCar(String id) {
		int i;
		String[] sa = null;
		i = indexOf(id);
		if (i != -1) {
			sa = (String[])carids_.elementAt(i);
		}
		return sa;
	}

	/**
	 * Appends the pseudo-cars from pcars_ to a copy of the profile cars.
	 */
	protected GRow getCarsAll() {
		int i;
		GRow gr = (GRow)getCars().copy();
		int cnt = pcars_.count();
		for (i = 0; i < cnt; i++)
			gr.addRow(pcars_.getRow(i));
		return gr;
	}

	public GRow getCars() {
		return getCars(G.data.getRow("PROFILE"));
	}

	public GRow getCars(GRow gr) {
		return FeProfile.getPart(gr, 7).getRow("CARS");
	}

	/**
	 * Keeps cars whose carids_ type equals type; an id missing from carids_ gives type "".
	 */
	protected GRow getCars(String type) {
		GRow gr;

		gr = getCarsAll();
		int cnt = gr.count();
		GRow gra;
		GRow out = new GRow();
		for (int i = 0; i < cnt; i++) {
			gra = gr.getRow(i);
			TeaCarMon car = TccBase.car;
			if (type.equals(getCarType(gra.getText(CAR_ID))))
				out.addRow(gra);
		}
		return out;
	}

	/**
	 * Searches from the end, so the last row with that plate wins; returns null when none matches.
	 */
	protected GRow findCarFromPlate(GRow cars, String plate) {
		int i;
		GRow gra;
		int cnt = cars.count();
		for (i = cars.count() - 1; i >= 0; i--) {
			gra = cars.getRow(i);
			if (gra.getText(CAR_PLATE).equals(plate))
				return gra;
		}
		return null;
	}

	private double[][] findRates(GRow cars, String plate) throws Exception {
		GRow gra = findCarFromPlate(cars, plate);
		String id = gra.getText(CAR_ID);

		return findRates(id);
	}

	/**
	 * Counts the matching rows in one pass, sizes the array, then fills it in a second pass. Each
	 * row holds the effective yyyymmdd date, the low and high miles (a high of 0 becomes
	 * Double.MAX_VALUE), the rate, the per-passenger allowance and the second rate. Optional
	 * columns that are missing stay 0, and the method throws when the id has no rows.
	 */
	protected double[][] findRates(String id) throws Exception {
		double[][] daa;

		int i;
		String[] sa;
		GVector vv = carmlg_;
		int num = 0;
		int cnt = vv.size();
		for (i = 0; i < cnt; i++) {
			sa = (String[])vv.elementAt(i);
			if (sa[CARMLG_ID].equals(id))
				num++;
		}
		daa = new double[num][6];
		num = 0;
		for (i = 0; i < cnt; i++) {
			sa = (String[])vv.elementAt(i);
			if (sa[CARMLG_ID].equals(id)) {
				String s = sa[CARMLG_DATE];
				int yy = GUtil.str2int(s.substring(0, 4));
				int mm = GUtil.str2int(s.substring(4, 6));
				int dd = GUtil.str2int(s.substring(6));
				daa[num][0] = WCDate.getDate(yy, mm, dd);
				daa[num][1] = GUtil.str2num(sa[CARMLG_LOW]);
				double d = GUtil.str2num(sa[CARMLG_HIGH]);
				if (d == 0)
					d = Double.MAX_VALUE;
				daa[num][2] = d;
				daa[num][3] = GUtil.str2num(sa[CARMLG_RATE]);
				if (sa.length > CARMLG_PERALLOW)
					daa[num][4] = GUtil.str2num(sa[CARMLG_PERALLOW]);
				if (sa.length > CARMLG_RATE2)
					daa[num][5] = GUtil.str2num(sa[CARMLG_RATE2]);
				num++;
			}
		}
		if (num == 0) {
			throw new Exception("Car ID(" + id + ") not found in car mileage table");
		}
		return daa;
	}

	/**
	 * Returns a title and message pair only when no car has type "P" but an "MLG" expense exists;
	 * otherwise returns null.
	 */
	protected String[] checkForPCar() {
		GRow grb;
		GRow cars = getCars("P");
		if (cars.count() > 0)
			return null;
		GRow exps = G.data.getRow("EXP");
		grb = exps.findRow(0, "MLG");
		if (grb != null) {
			String[] sa = new String[2];
			sa[0] = G.gs("EA87");
			sa[1] = G.gss("EA100", new String[] {G.format(grb.number(3)), WCDate.getMDY(grb.getDate(2))});
			return sa;
		}
		return null;
	}

	/**
	 * For each expense with this code, takes the first profile car with the same plate and
	 * requires its id in carids_ with the current country. Returns a message for the first expense
	 * that fails, or null when all pass.
	 */
	protected String[] checkCars(String code) {
		String[] sa;
		GRow cars = getCars();
		String cty = G.vars.getText("CTYID");
		int i, j, k;
		int cnt = cars.count();
		GRow exps = G.data.getRow("EXP");
		int cnts = exps.count();
		GRow gra;
		GRow grb;
		GVector vv = carids_;
		int cntv = vv.size();
		String plate;
		String id;

		for (i = 0; i < cnts; i++) {
			grb = exps.getRow(i);
			if (!grb.getText(0).equals(code))
				continue;
			plate = grb.getText(EXP_PLATE);
			boolean ok = false;
			for (j = 0; j < cnt; j++) {
				gra = cars.getRow(j);
				if (gra.getText(CAR_PLATE).equals(plate)) {
					id = gra.getText(CAR_ID);
					for (k = 0; k < cntv; k++) {
						sa = (String[])vv.elementAt(k);
						if (sa[CARID_ID].equals(id) && sa[CARID_CTY].equals(cty)) {
							ok = true;
							break;
						}
					}
					break;
				}
			}
			if (!ok) {
				sa = new String[2];
				sa[0] = G.gs("EA87");
				sa[1] = G.gss("EA88", new String[] {G.format(grb.number(3)), WCDate.getMDY(grb.getDate(2)), plate});
				return sa;
			}
		}
		return null;
	}


	/**
	 * b[0] is true if any profile car has type "C", and b[1] is true if any has the flag "Y" in
	 * the CARID_EXP column.
	 */
	protected boolean[] carInfo() {
		String[] sa;
		GRow cars = getCars();
		int cnt = cars.count();
		GRow gra;
		GVector vv = carids_;
		int cntv = vv.size();
		boolean[] b = new boolean[2];
		b[1] = false;
		b[0] = false;

		String id;
		for (int i = 0; i < cnt; i++) {
			gra = cars.getRow(i);
			id = gra.getText(CAR_ID);
			for (int j = 0; j < cntv; j++) {
				sa = (String[])vv.elementAt(j);
				if (sa[CARID_ID].equals(id)) {
					b[0] |= sa[CARID_TYPE].equals("C");
					b[1] |= sa[CARID_EXP].equals("Y");
					break;
				}
			}
		}
		return b;
	}

	protected double calcCar(Object[] rates, GRow out, boolean ccar, GRow exp, GRow drExp, String code, GRow car, double date, double miles) throws Exception {

		return calcCar(rates, out, ccar, exp, drExp, code, car, date, miles, 0, 0);
	}

	/**
	 * ccar limits the search to profile cars, while otherwise pseudo-cars are included. rates[0]
	 * receives the car's rate table, the PREVIOUS and NONE rows plus the band detail rows go to
	 * out, and an unknown plate throws.
	 */
	protected double calcCar(Object[] rates, GRow out, boolean ccar, GRow exp, GRow drExp, String code, GRow car, double date, double business, double personal, double passengers) throws Exception {
		GRow gra;
		GRow grb;
		double amt = 0;
		double mls;
		double bmls;
		double pmls;
		double miles = business + personal;
		String plate;
		String grap;
		GRow cars;

		if (ccar)
			cars = getCars();
		else // other car
			cars = getCarsAll();
		int cnt = cars.count();
		double stmiles = 0;
		boolean found = false;
		double[][] daa;
		GRow gr;

		plate = car.getText(CAR_PLATE);
		NEXTCAR:
		for (int i = 0; i < cnt; i++) {
			gra = cars.getRow(i);
			grap = gra.getText(CAR_PLATE);
			if (!grap.equals(plate))
				continue;
			found = true;
			String ida = gra.getText(CAR_ID);

			rates[0] = daa = findRates(ida);
			// With one rate row the claim is priced alone below; with more, the band reached
			// depends on the miles of every earlier expense.
			if (daa.length > 1) {
				// several rate bands: recalculate every expense of this car and its related cars in date order
				String ids = getRelatedIds(ida);
				GRow exps = G.data.getRow("EXP");
				int cnts = exps.count();
				GRow grTemp = new GRow();
				int j;
				String plateb;
				for (j = 0; j < cnts; j++) {
					grb = exps.getRow(j);
					if (!grb.getText(0).equals(code))
						continue;
					// The edited expense is skipped here and drExp stands in for it after the
					// loop.
					if (grb == exp)
						continue;
					plateb = grb.getText(EXP_PLATE);
					for (int n = 0; n < cnt; n++) {
						GRow grc = cars.getRow(n);
						if (plateb.equals(grc.getText(CAR_PLATE))) {
							// Adding a slash on each side makes this an exact id match inside
							// "/id/rel1/rel2".
							if ((ids + "/").indexOf("/" + grc.getText(CAR_ID) + "/") != -1) {
								grTemp.addRow(grb);
							}
							break;
						}
					}
				}
				grTemp.addRow(drExp);
				cnts = grTemp.count();
				// Sorts by the date in column 2, ascending, so running miles build up in date
				// order.
				grTemp.sort(2, true);
				double stmiles_save = -1;
				double stmiles_test = -1;
				for (j = 0; j < cnts; j++) {
					grb = grTemp.getRow(j);
					// Start miles are looked up per expense date; when the period changes they
					// differ, so a PREVIOUS row is written and the running total restarts.
					stmiles_test = getStartMiles(gra, grb.getDate(2));
					if (stmiles_save != stmiles_test) {
						stmiles_save = stmiles_test;
						stmiles = stmiles_test;
						gr = new GRow();
						gr.setText(0, "PREVIOUS");
						gr.setNumber(1, stmiles);
						gr.setNumber(2, passengers);
						out.add(gr);
					}

					if (grb != drExp) {
						// MLC expenses carry separate business and personal miles in columns 57
						// and 58; other codes count all miles as business.
						if (grb.getText(0).indexOf("MLC") != -1) {
							mls = grb.getNumber(EXP_MILES); // total miles
							bmls = grb.getNumber(57); // business miles
							pmls = grb.getNumber(58); // personal miles
						} else {
							bmls = mls = grb.getNumber(EXP_MILES); // total miles
							pmls = 0; // personal miles
						}
					} else {
						mls = miles;
						bmls = business;
						pmls = personal;
					}
					daa = (double[][])rates[0];
					plateb = grb.getText(EXP_PLATE);
					// An expense on a related car with another plate is priced with that car's own
					// rates.
					if (!plateb.equals(plate))
						daa = findRates(cars, plateb);
					amt = calcCarAmt(out, 0, daa, bmls, pmls, grb.getDate(2), stmiles, passengers);
					// Writes the amount into each expense row, drExp included, so drExp's column 3
					// holds the result read below.
					grb.setNumber(3, amt);
					grb.setNumber(4, amt);
					stmiles += mls;
				}
				amt = drExp.getNumber(3);
				break NEXTCAR;
			}
			stmiles = getStartMiles(gra, date);
			gr = new GRow();
			gr.setText(0, "NONE");
			gr.setNumber(1, stmiles);
			gr.setNumber(2, passengers);
			out.add(gr);
			amt = calcCarAmt(out, 0, daa, business, personal, date, stmiles, passengers);
			break;
		}
		if (!found) {
			throw new Exception("Car plate(" + plate + ") not found in profile.");
		}
		return amt;
	}

	/**
	 * sm = stmiles + 1 is the first mile to price. da1 is the band with the latest effective date
	 * on or before date whose low-high range holds sm, and da2 is the same but also needs a
	 * non-zero second rate. Example: bands 1-10000 at 0.45 and 10001 and up at 0.25, stmiles 9900
	 * and business 300. The first call prices 100 miles for 45, then recurses with 200 miles from
	 * 10000, which prices 50, for a total of 95.
	 */
	private double calcCarAmt(GRow out, double amt, double[][] daa, double business, double personal, double date, double stmiles, double passengers) throws Exception {
		double lastd = 0;
		double lastdp = 0;
		double passRate = 0;
		double miles = business + personal;
		double[] da1 = null;
		double[] da2 = null;
		double[] da;
		double sm;
		int i;

		int index = -1;
		da1 = null;
		da2 = null;
		da = null;
		sm = stmiles + 1;
		for (i = 0; i < daa.length; i++) {
			da = daa[i];
			// The test uses >= on the date, so among rows with equal dates the later row in the
			// table wins.
			if (date >= da[0] && da[0] >= lastd
				&& sm >= da[1] && sm <= da[2]) {
				da1 = da;
				lastd = da[0];
			}
			if (date >= da[0] && da[0] >= lastdp
				&& sm >= da[1] && sm <= da[2]
				&& da[5] != 0) {
				da2 = da;
				lastdp = da[0];
			}
		}
		if (da1 == null && da2 == null)
			throw new Exception(G.gs("EA89"));
		// An allowance of -1 means no passenger allowance.
		passRate = da1[4] == -1 ? 0 : da1[4];
		double mi = 0;
		double mi2 = 0;
		double amt0 = 0;
		double amt1 = 0;
		GRow gr = new GRow();
		if (da1 != null) {
			double d = da1[2] - stmiles;
			mi = Math.min(business, d);
			// The passenger part is rounded on its own before it is added to the mile rate; miles
			// are capped at what is left in the band.
			amt0 = G.round(mi * (da1[3] + G.round(passRate*passengers)));
			gr.setDate(OUT_DATE, date);
			gr.setNumber(OUT_MILES, mi);
			gr.setNumber(OUT_MLGRATE, da1[3]);
			gr.setNumber(OUT_PASSRATE, da1[4]);
			gr.setNumber(OUT_AMT, amt0);
		} else {
			mi = business;
		}
		if (da2 != null) {
			double d = da2[2] - stmiles;
			mi2 = Math.min(personal, d);
			amt1 = G.round(mi2 * (da2[5] + G.round(passRate*passengers)));
			gr.setNumber(OUT_PMILES, mi2);
			gr.setNumber(OUT_PMLGRATE, da2[5]);
			gr.setNumber(OUT_PPASSRATE, da2[4]);
			gr.setNumber(OUT_PAMT, amt1);
		} else {
			mi2 = personal;
		}
		// Personal miles are subtracted, while business miles are added.
		amt += amt0 - amt1;

		out.addRow(gr);

		double rembus = 0;
		double rempers = 0;
		rembus = business - mi;
		rempers = personal - mi2;
		// Each recursive call adds one detail row to out and moves stmiles past the miles already
		// priced.
		if (!(rembus > 0) && !(rempers > 0))
			return amt;

		// miles left beyond this band are charged at the next band's rate
		return calcCarAmt(out, amt, daa, rembus, rempers, date, stmiles + mi + mi2, passengers);
	}

	/**
	 * Returns "/id" followed by each id that a TEACARREL row links directly from id, taken in
	 * reverse table order.
	 */
	private String getRelatedIds(String id) {
		GVector vv = carrel_;
		StringBuffer sb = new StringBuffer();
		sb.append('/');
		sb.append(id);
		String[] sa;
		for (int i = vv.size() - 1; i >= 0; i--) {
			sa = (String[])vv.elementAt(i);
			if (sa[CARREL_ID].equals(id)) {
				sb.append('/');
				sb.append(sa[CARREL_IDTO]);
			}
		}
		return new String(sb);
	}

	/**
	 * Sums the period start miles of the car and of every profile car related to it, for the
	 * period that contains dte.
	 */
	private double getStartMiles(GRow gra, double dte) {

		double st = 0;

		GRow cars = getCars();
		int cntc = cars.count();
		String id = gra.getText(CAR_ID);
		String ids = getRelatedIds(id);
		for (int j = 0; j < cntc; j++) {
			gra = cars.getRow(j);
			id = gra.getText(CAR_ID);
			if ((ids + "/").indexOf("/" + id + "/") != -1) {
				st += getMiles(gra.getText(CAR_PLATE), dte);
			}
		}
		return st;
	}

	/**
	 * Returns the start miles of the first grStarts_ row for the plate whose period contains dte;
	 * dates before the earlier period give 0.
	 */
	protected double getMiles(String plate, double dte) {
		GRow gr = grStarts_;
		int cnt = gr.count();
		for (int i = 0; i < cnt; i++) {
			GRow gra = gr.getRow(i);
			if (plate.equals(gra.getText(CAR_PLATE))
				&& dte >= gra.getDate(CAR_DATE)
				&& dte < gra.getDate(CAR_EDATE)) {
					return gra.getNumber(CAR_SMILES);
			}
		}
		return 0;
	}

	/**
	 * Builds one "CAR" row per plate and period, holding the total miles of the MLC and MLG
	 * expenses on profile cars tracked with "Y".
	 */
	protected GRow getAccum() {
		int i;
		GRow gr;
		GRow gra;
		GRow grOut = new GRow();
		GRow exps = G.data.getRow("EXP");
		int cnt = exps.count();
		GRow cars = getCars();
		String code;
		String plate;
		GRow grCar;
		for (i = 0; i < cnt; i++) {
			gr = exps.getRow(i);
			code = gr.getText(0);
			if ("/MLC/MLG/".indexOf(code) != -1) {
				plate = gr.getText(EXP_PLATE);
				grCar = findCarFromPlate(cars, plate);
				if (grCar == null || !grCar.getText(CAR_TRACK).equals("Y"))
					continue;
				gra = new GRow();
				gra.setText(PLATE, gr.getText(EXP_PLATE));
				gra.setNumber(MILES, gr.getNumber(EXP_MILES));
				double dte = gr.getDate(2);
				int j;
				// Maps the expense date to the latest period start on or before it: a date between
				// the two starts leaves j at 1 and then 0, while a later date leaves it at 2 and
				// then 1. Dates before both starts are dropped.
				for (j = 0; j < 2; j++) {
					if (dte < anndate_[j])
						break;
				}
				j--;
				if (j >= 0) {
					gra.setDate(DATE, anndate_[j]);
					grOut.addRow(gra);
				}
			}
		}
		// The second sort brings equal plates together, so the loop below can merge neighbouring
		// rows with the same plate and date.
		grOut.sort(DATE, true);
		grOut.sort(PLATE, true);
		GRow grRes = new GRow();
		String p;
		String lastp = "";
		double d;
		double lastd = -1;
		double m;
		cnt = grOut.count();
		gr = null;
		for (i = 0; i < cnt; i++) {
			gra = grOut.getRow(i);
			p = gra.getText(PLATE);
			d = gra.getDate(DATE);
			m = gra.getNumber(MILES);
			// A new plate or period closes the current total and starts another.
			if (!p.equals(lastp) || d != lastd) {
				if (gr != null) {
					grRes.addRow(gr);
				}
				gr = new GRow();
				gr.setText(0, "CAR");
				gr.setText(1, p);
				gr.setDate(2, d);
				lastp = p;
				lastd = d;
			}
			gr.setNumber(3, gr.getNumber(3) + m);
		}
		if (gr != null) {
			grRes.addRow(gr);
		}

		return grRes;
	}

	/**
	 * For base-profile cars that had no "CAR" accumulation row when load ran, adds a row for their
	 * positive start miles, dated at the later period's start.
	 */
	protected void getAccumNew(GRow grBase, GRow gr) {
		GRow gra;
		double d;
		GRow cars = getCars(grBase);
		int intc = cars.count();
		GRow grb;

		for (int i = 0; i < intc; i++) {
			gra = cars.getRow(i);
			if (gra.getText(CAR_EXISTS).equals("Y"))
				continue;
			d = gra.getNumber(CAR_SMILES);
			if (d > 0) {
				grb = new GRow();
				grb.setText(0, "CAR");
				grb.setText(1, gra.getText(CAR_PLATE));
				grb.setDate(2, anndate_[anndate_.length - 1]);
				grb.setNumber(3, d);
				gr.addRow(grb);
			}
		}
	}

}
