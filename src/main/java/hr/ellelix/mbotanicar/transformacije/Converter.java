package hr.ellelix.mbotanicar.transformacije;

/**
 * Projects WGS84 latitude and longitude onto a Transverse Mercator grid on the ellipsoid set in
 * PostaviParametreElipsoida, and back again. The TranMerc_* fields are static, so every instance
 * overwrites the values that all instances share.
 */
public class Converter {


    //========================== parametri za prebacivanje elipsoida //===========================//

    // Ellipsoid model constants (actual values here are for WGS84) *
    static double TranMerc_a = 6378137.0;
    static double TranMerc_f = 1.0 / 298.257223563;

    // Transverse_Mercator projection Parameters *
    static double TranMerc_es = 0.0066943799901413800;
    static double TranMerc_ebs = 0.0067394967565869;
    static double TranMerc_Origin_Lat = 0.0;
    static double TranMerc_Origin_Long = 0.0;
    static double TranMerc_False_Northing = 0.0;
    static double TranMerc_False_Easting = 0.0;
    static double TranMerc_Scale_Factor = 1.0;
    // True meridianal distance constants *
    static double TranMerc_ap = 6367449.1458008;
    static double TranMerc_bp = 16038.508696861;
    static double TranMerc_cp = 16.832613334334;
    static double TranMerc_dp = 0.021984404273757;
    static double TranMerc_ep = 0.000031148371319283;
    // Maximum variance for easting and northing values *
    static double TranMerc_Delta_Easting = 40000000.0;
    static double TranMerc_Delta_Northing = 40000000.0;

    // Useful constants *
    final double MAX_LAT = 1.570621793869697; // 89.99 degrees *
    final double MAX_DELTA_LONG = ((Math.PI * 90) / 180.0); // 90 degrees *
    final double MIN_SCALE_FACTOR = 0.3;
    final double MAX_SCALE_FACTOR = 3.0;

    double deltaX = 0.0;
    double deltaY = 0.0;
    double deltaZ = 0.0;

    double deltaA = 0.0;
    double deltaF = 0.0;

    private double latitude;
    private double longitude;
    private int easting;
    private int northing;
    //===========================================================================================//


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getEasting() {
        return easting;
    }

    public int getNorthing() {
        return northing;
    }

    /**
     * PostaviParametreElipsoida runs before PostaviDatum, so the variance conversions inside it
     * see all datum deltas still at 0.0.
     */
    public Converter() {
        //inicijalizira parametre elipsoida, projekcije i datuma
        PostaviParametreElipsoida();
        PostaviDatum();
    }

    /**
     * Takes WGS84 degrees. The stored grid values are rounded to whole metres, so 5499999.5
     * becomes 5500000.
     */
    public Converter(double Latitude, double Longitude) {
        //inicijalizira parametre elipsoida, projekcije i datuma
        PostaviParametreElipsoida();
        PostaviDatum();
        DoubleCapsule d1 = new DoubleCapsule(0.0);
        DoubleCapsule d2 = new DoubleCapsule(0.0);
        Convert_Geodetic_To_Transverse_Mercator(Math.toRadians(Latitude), Math.toRadians(Longitude), d1, d2);
        latitude = Latitude;
        longitude = Longitude;
        easting = (int) Math.round(d1.encapsulated);
        northing = (int) Math.round(d2.encapsulated);
    }

    /**
     * Takes grid metres and stores WGS84 degrees. Easting and northing are kept exactly as given.
     */
    public Converter(int Easting, int Northing) {
        //inicijalizira parametre elipsoida, projekcije i datuma
        PostaviParametreElipsoida();
        PostaviDatum();
        DoubleCapsule d1 = new DoubleCapsule(0.0);
        DoubleCapsule d2 = new DoubleCapsule(0.0);
        Convert_Transverse_Mercator_To_Geodetic(Easting, Northing, d1, d2);
        latitude = Math.toDegrees(d1.encapsulated);
        longitude = Math.toDegrees(d2.encapsulated);
        easting = Easting;
        northing = Northing;
    }


    //////////////////////////


    private double SPHTMD(double Latitude) {
        return (TranMerc_ap * Latitude - TranMerc_bp * Math.sin(2.0 * Latitude) + TranMerc_cp * Math.sin(4.0 * Latitude)
                - TranMerc_dp * Math.sin(6.0 * Latitude) + TranMerc_ep * Math.sin(8.0 * Latitude));
    }

    /**
     * Radius of curvature in the prime vertical, a / sqrt(1 - es*sin^2).
     */
    private double SPHSN(double Latitude) {
        return (TranMerc_a / Math.sqrt(1.0 - TranMerc_es * Math.pow(Math.sin(Latitude), 2.0)));
    }

    /**
     * Radius of curvature in the meridian, a(1-es)/DENOM^3. At the equator this is a(1-es).
     */
    private double SPHSR(double Latitude) {
        return (TranMerc_a * (1.0 - TranMerc_es) / Math.pow(DENOM(Latitude), 3.0));
    }

    private double DENOM(double Latitude) {
        return (Math.sqrt(1.0 - TranMerc_es * Math.pow(Math.sin(Latitude), 2.0)));
    }

    /**
     * Deltas passed to molodenskyShift. GeodeticShiftFromOrToWGS84 flips their sign for the
     * direction of the shift.
     */
    private void PostaviDatum()
    {
        deltaA = 740.0;
        deltaF = 0.00001004;
        deltaX = 675.0;
        deltaY = -205.0;
        deltaZ = 475.0;
    }

    /**
     * Locals shadow the static fields on purpose. Set_Transverse_Mercator_Parameters copies them
     * into the statics in its own order.
     */
    private void PostaviParametreElipsoida() {

		/* Bessel 1841 */
        double TranMerc_a = 6377397.155;
        double TranMerc_f = 1.0 / 299.152812800000023;
        double TranMerc_Origin_Lat = 0.0;
        double TranMerc_Origin_Long = 15.0 / 180 * Math.PI;
        double TranMerc_False_Easting = 5500000.0;
        double TranMerc_False_Northing = 0.0;
        double TranMerc_Scale_Factor = 0.99990000000;
        Set_Transverse_Mercator_Parameters(TranMerc_a, TranMerc_f, TranMerc_Origin_Lat, TranMerc_Origin_Long, TranMerc_False_Easting, TranMerc_False_Northing, TranMerc_Scale_Factor);
    }

    //=======================================================================
    //=======================================================================

    private void Set_Transverse_Mercator_Parameters(double a, double f, double Origin_Latitude, double Central_Meridian, double False_Easting, double False_Northing, double Scale_Factor) {
        double dummy_northing = 0.0;

        double tn; //True meridianal distance constants *
        double tn2;
        double tn3;
        double tn4;
        double tn5;
        double TranMerc_b; //Semi-minor axis of ellipsoid, in meters *

        // Origin, false offsets and scale are reset to a bare projection here. The variance
        // conversions below then measure raw extents, and the real values are applied only at the
        // end.
        TranMerc_a = a;
        TranMerc_f = f;
        TranMerc_Origin_Lat = 0.0;
        TranMerc_Origin_Long = 0.0;
        TranMerc_False_Northing = 0.0;
        TranMerc_False_Easting = 0.0;
        TranMerc_Scale_Factor = 1.0;


		/* *   Eccentricity Squared */
        TranMerc_es = 2.0 * TranMerc_f - TranMerc_f * TranMerc_f;

		/* *   Eccentricity Prime Squared */
        TranMerc_ebs = (1.0 / (1.0 - TranMerc_es)) - 1.0;



		/* Constants of the projections *   Note: Meridianal distance at Origin Latitude is not required. *   The true meridianal distance constants are found as follows....

		* lon_origin = projection central meridian longitude0 * False_Easting = false easting in meters False_Northing * = false northing in meters Scale_Factor = projection scale factor Es
		* = eccentricity squared Ebs = eccentricity prime squared Ap,Bp,Cp,Dp, = * True Meridianal distance constants a = ellipsoid semi-major axis, in meters

		*   Equations.... Es = 2*F - F*F Ebs = es / (1-es) */
        TranMerc_b = TranMerc_a * (1.0 - TranMerc_f);
        // Third flattening n. The series coefficients below are polynomials in n up to n^5.
        tn = (TranMerc_a - TranMerc_b) / (TranMerc_a + TranMerc_b);
        tn2 = tn * tn;
        tn3 = tn2 * tn;
        tn4 = tn3 * tn;
        tn5 = tn4 * tn;

        TranMerc_ap = TranMerc_a * (1.0 - tn + 5.0 * (tn2 - tn3) / 4.0 + 81.0 * (tn4 - tn5) / 64.0);
        TranMerc_bp = 3.0 * TranMerc_a * (tn - tn2 + 7.0 * (tn3 - tn4) / 8.0 + 55.0 * tn5 / 64.0) / 2.0;
        TranMerc_cp = 15.0 * TranMerc_a * (tn2 - tn3 + 3.0 * (tn4 - tn5) / 4.0) / 16.0;
        TranMerc_dp = 35.0 * TranMerc_a * (tn3 - tn4 + 11.0 * tn5 / 16.0) / 48.0;
        TranMerc_ep = 315.0 * TranMerc_a * (tn4 - tn5) / 512.0;

        // Variances for easting and northing
        DoubleCapsule capsule1 = new DoubleCapsule(TranMerc_Delta_Easting);
        DoubleCapsule capsule2 = new DoubleCapsule(TranMerc_Delta_Northing);
        // Projects the point at 89.99° latitude, 90° from the meridian, to get the largest easting
        // and northing.
        Convert_Geodetic_To_Transverse_Mercator(MAX_LAT, MAX_DELTA_LONG, capsule1, capsule2);
        TranMerc_Delta_Easting = capsule1.encapsulated;
        TranMerc_Delta_Northing = capsule2.encapsulated;

        DoubleCapsule capsule11 = new DoubleCapsule(TranMerc_Delta_Easting);
        DoubleCapsule capsule21 = new DoubleCapsule(dummy_northing);
        Convert_Geodetic_To_Transverse_Mercator(0.0, MAX_DELTA_LONG, capsule11, capsule21);
        TranMerc_Delta_Easting = capsule11.encapsulated;
        dummy_northing = capsule21.encapsulated;

        // Real projection parameters are set only after the variance conversions, which depend on
        // them being zero and 1.0.
        TranMerc_Origin_Lat = Origin_Latitude;
        // Keeps the central meridian in the -PI..PI range used for dlam.
        if (Central_Meridian > Math.PI) Central_Meridian -= (2 * Math.PI);
        TranMerc_Origin_Long = Central_Meridian;
        TranMerc_False_Northing = False_Northing;
        TranMerc_False_Easting = False_Easting;
        TranMerc_Scale_Factor = Scale_Factor;
    }

    //============================================================================
    //============================================================================


    public void Convert_Geodetic_To_Transverse_Mercator(double Latitude, double Longitude, DoubleCapsule EastingCap, DoubleCapsule NorthingCap) {
        //The function Convert_Geodetic_To_Transverse_Mercator converts geodetic (latitude and *
        //longitude) coordinates to Transverse Mercator projection                            *
        //(easting and northing) coordinates, according to the current ellipsoid parameters.  *
        double Easting = EastingCap.encapsulated;
        double Northing = NorthingCap.encapsulated;
        double c;  			//Cos(latitude)*
        double c2;
        double c3;
        double c5;
        double c7;
        double dlam;		//Delta longitude - Difference in Longitude* 
        double eta, eta2, eta3, eta4;	//constants
        double s;				//Sin(latitude)*
        double sn;			//Radius of curvature in the prime vertical*
        double t, tan2, tan3, tan4, tan5, tan6;
        double tmd, tmdo;	//True Meridianal distance for latitude of point and origin*
        double t1, t2, t3, t4, t5, t6, t7, t8, t9;  //Coefficients of correction series*

        GeodeticCoordinates sourceCoordinates = new GeodeticCoordinates(Latitude, Longitude, 0.0);

  		/* Forward transformation */
  		/* ---------------------- */

        //  0- Convert datum

        GeodeticCoordinates targetCoordinates = GeodeticShiftFromWGS84(sourceCoordinates);

        Latitude = targetCoordinates.latitude;
        Longitude = targetCoordinates.longitude;

		/* 1- Compute the difference in longitude of the point and the true origin, and normalize to the range */
        if (Longitude > Math.PI) Longitude -= (2 * Math.PI);
		/* -180 to +180 degrees */
        dlam = Longitude - TranMerc_Origin_Long;
        if (dlam > Math.PI) dlam -= 2 * Math.PI;
        if (dlam < -Math.PI) dlam += 2 * Math.PI;
        // A threshold of 2e-10 rad is far below a millimetre on the ground, so dlam is forced to
        // exactly 0.0.
        if (Math.abs(dlam) < 2.e-10) dlam = 0.0;  			//Prevent tiny computation errors when dlam should be 0.0*

		/* 2- The forward transformation computation */  
	    	/* ----------------------------------------- */
        s = Math.sin(Latitude);
        c = Math.cos(Latitude);
        c2 = c * c;
        c3 = c2 * c;
        c5 = c3 * c2;
        c7 = c5 * c2;
        t = Math.tan(Latitude);
        tan2 = t * t;
        tan3 = tan2 * t;
        tan4 = tan3 * t;
        tan5 = tan4 * t;
        tan6 = tan5 * t;
        eta = TranMerc_ebs * c2;
        eta2 = eta * eta;
        eta3 = eta2 * eta;
        eta4 = eta3 * eta;

		/* Radius of Curvature in the prime vertical */
        sn = SPHSN(Latitude);
		/* Calculate True Meridianal Distance constants */
        tmd = SPHTMD(Latitude);
        tmdo = SPHTMD(TranMerc_Origin_Lat);
        t1 = (tmd - tmdo) * TranMerc_Scale_Factor;
        t2 = sn * s * c * TranMerc_Scale_Factor / 2.0;
        t3 = sn * s * c3 * TranMerc_Scale_Factor * (5.0 - tan2 + 9.0 * eta + 4.0 * eta2) / 24.0;
        t4 = sn * s * c5 * TranMerc_Scale_Factor * (61.0 - 58.0 * tan2 + tan4 + 270.0 * eta - 330.0 * tan2 * eta + 445.0 * eta2 + 324.0 * eta3 - 680.0 * tan2 * eta2 + 88.0 * eta4 - 600.0 * tan2 * eta3 - 192.0 * tan2 * eta4) / 720.0;
        t5 = sn * s * c7 * TranMerc_Scale_Factor * (1385.0 - 3111.0 * tan2 + 543.0 * tan4 - tan6) / 40320.0;

		/* Calculate Northing value */
        Northing = TranMerc_False_Northing + t1 + (Math.pow(dlam, 2.0)) * t2 + (Math.pow(dlam, 4.0)) * t3 + (Math.pow(dlam, 6.0)) * t4 + (Math.pow(dlam, 8.0)) * t5;

        t6 = sn * c * TranMerc_Scale_Factor;
        t7 = sn * c3 * TranMerc_Scale_Factor * (1.0 - tan2 + eta) / 6.0;
        t8 = sn * c5 * TranMerc_Scale_Factor * (5.0 - 18.0 * tan2 + tan4 + 14.0 * eta - 58.0 * tan2 * eta + 13.0 * eta2 + 4.0 * eta3 - 64.0 * tan2 * eta2 - 24.0 * tan2 * eta3) / 120.0;
        t9 = sn * c7 * TranMerc_Scale_Factor * (61.0 - 479.0 * tan2 + 179.0 * tan4 - tan6) / 5040.0;

		/* Calculate Easting value */
        Easting = TranMerc_False_Easting + dlam * t6 + (Math.pow(dlam, 3.0)) * t7 + (Math.pow(dlam, 5.0)) * t8 + (Math.pow(dlam, 7.0)) * t9;

        EastingCap.encapsulated = Easting;
        NorthingCap.encapsulated = Northing;
    }

    /**
     * Inverse of the forward projection. Results are WGS84 radians, and the incoming capsule
     * values are ignored.
     */
    private void Convert_Transverse_Mercator_To_Geodetic(double Easting, double Northing, DoubleCapsule LatitudeCap, DoubleCapsule LongitudeCap) {
        /*The function Convert_Transverse_Mercator_To_Geodetic converts Transverse_Mercator      *
        * projection (easting and northing) coordinates to geodetic                           *
        * (latitude and longitude) coordinates, according to the current ellipsoid and        *
        *Transverse_Mercator projection coordinates.*/
        double c;  		//Cos(latitude)*
        double de;	//Delta Easting - Difference in Easting (Easting-Fe)*
        double dlam;		//Delta longitude - Difference in Longitude* 
        double eta, eta2, eta3, eta4;	//constants 
        double ftphi;
        double sn;			//Radius of curvature in the prime vertical*
        double sr;  		//Radius of curvature in the meridian* 
        double t;     		//Tan(latitude)*	
        double tan2, tan4;
        double tmd, tmdo;	//True Meridianal distance for latitude of point and origin*
        double Latitude = LatitudeCap.encapsulated;
        double Longitude = LongitudeCap.encapsulated;

		/* Inverse transformation */
  		/* ---------------------- */

		/* Get the value of phif, the footpoint latitude. */
        tmdo = SPHTMD(TranMerc_Origin_Lat);
        // Target meridian distance of the footpoint on the projection ellipsoid.
        tmd = tmdo + (Northing - TranMerc_False_Northing) / TranMerc_Scale_Factor;

  		/* Calculate first Latitude estimate */
        sr = SPHSR(0.0);
        // First guess treats the meridian as a circle of equatorial meridian radius.
        ftphi = tmd / sr;

  		/* Refine the footpoint latitude with a fixed number of iterations */
        for (int i = 0; i < 5; i++) {
            double t10 = SPHTMD(ftphi);  			//True Meridianal Distance constants 
            sr = SPHSR(ftphi);
            ftphi = ftphi + (tmd - t10) / sr;
        }

		/* Radius of Curvature in the meridian */
        sr = SPHSR(ftphi);

		/* Radius of Curvature in the prime vertical */
        sn = SPHSN(ftphi);

		/* Cosine and tangent terms */

        c = Math.cos(ftphi);
        t = Math.tan(ftphi);
        tan2 = t * t;
        tan4 = tan2 * tan2;
        eta = TranMerc_ebs * Math.pow(c, 2.0);
        eta2 = eta * eta;
        eta3 = eta2 * eta;
        eta4 = eta3 * eta;

		/* Coefficients of the powers of de */
        double t14;
        double t15;
        double t16;
        double t17;
        double t10;
        double t11;
        double t12;
        double t13;
        de = Easting - TranMerc_False_Easting;
        // Offsets below 0.1 mm are treated as the central meridian, so longitude equals the origin
        // exactly.
        if (Math.abs(de) < 0.0001) de = 0.0;
        t10 = t / (2.0 * sr * sn * Math.pow(TranMerc_Scale_Factor, 2.0));
        t11 = t * (5.0 + 3.0 * tan2 + eta - 4.0 * Math.pow(eta, 2.0) - 9.0 * tan2 * eta) / (24.0 * sr * Math.pow(sn, 3.0) * Math.pow(TranMerc_Scale_Factor, 4.0));
        t12 = t * (61.0 + 90.0 * tan2 + 46.0 * eta + 45.0 * tan4 - 252.0 * tan2 * eta - 3.0 * eta2 + 100.0 * eta3 - 66.0 * tan2 * eta2 - 90.0 * tan4 * eta + 88.0 * eta4 + 225.0 * tan4 * eta2 + 84.0 * tan2 * eta3 - 192.0 * tan2 * eta4) / (720.0 * sr * Math.pow(sn, 5.0) * Math.pow(TranMerc_Scale_Factor, 6.0));
        t13 = t * (1385.0 + 3633.0 * tan2 + 4095.0 * tan4 + 1575.0 * (Math.pow(t, 6.0))) / (40320.0 * sr * Math.pow(sn, 7.0) * Math.pow(TranMerc_Scale_Factor, 8.0));
        Latitude = ftphi - (Math.pow(de, 2.0)) * t10 + (Math.pow(de, 4.0)) * t11 - (Math.pow(de, 6.0)) * t12 + (Math.pow(de, 8.0)) * t13;
        t14 = 1.0 / (sn * c * TranMerc_Scale_Factor);
        t15 = (1.0 + 2.0 * tan2 + eta) / (6.0 * Math.pow(sn, 3.0) * c * Math.pow(TranMerc_Scale_Factor, 3.0));
        t16 = (5.0 + 6.0 * eta + 28.0 * tan2 - 3.0 * eta2 + 8.0 * tan2 * eta + 24.0 * tan4 - 4.0 * eta3 + 4.0 * tan2 * eta2 + 24.0 * tan2 * eta3) / (120.0 * Math.pow(sn, 5.0) * c * Math.pow(TranMerc_Scale_Factor, 5.0));
        t17 = (61.0 + 662.0 * tan2 + 1320.0 * tan4 + 720.0 * (Math.pow(t, 6.0))) / (5040.0 * Math.pow(sn, 7.0) * c * Math.pow(TranMerc_Scale_Factor, 7.0));
        dlam = de * t14 - (Math.pow(de, 3.0)) * t15 + (Math.pow(de, 5.0)) * t16 - (Math.pow(de, 7.0)) * t17;
        Longitude = TranMerc_Origin_Long + dlam;

		/* Normalize latitude and longitude */
        while (Latitude > Math.PI / 2) {
            Latitude = Math.PI - Latitude;
            Longitude += Math.PI;
            if (Longitude > Math.PI)
                Longitude -= 2 * Math.PI;
        }

        while (Latitude < (-Math.PI / 2)) {
            Latitude = -(Math.PI + Latitude);
            Longitude += Math.PI;
            if (Longitude > Math.PI)
                Longitude -= 2 * Math.PI;
        }

        if (Longitude > 2 * Math.PI) Longitude -= 2 * Math.PI;
        if (Longitude < -Math.PI) Longitude += 2 * Math.PI;

        //wgs84 shift

        GeodeticCoordinates targetCoordinates = GeodeticShiftToWGS84(new GeodeticCoordinates(Latitude, Longitude, 0.0));

        Latitude = targetCoordinates.latitude;
        Longitude = targetCoordinates.longitude;
        LatitudeCap.encapsulated = Latitude;
        LongitudeCap.encapsulated = Longitude;
    }

    private GeodeticCoordinates GeodeticShiftToWGS84(GeodeticCoordinates sourceCoordinates) {
        return GeodeticShiftFromOrToWGS84(sourceCoordinates, 1);
    }

    private GeodeticCoordinates GeodeticShiftFromWGS84(GeodeticCoordinates sourceCoordinates) {
        return GeodeticShiftFromOrToWGS84(sourceCoordinates, -1);
    }

    /**
     * coef is +1 toward WGS84 and -1 from it. Negating every delta reverses the direction of the
     * shift. a and f are always the current projection ellipsoid.
     */
    private GeodeticCoordinates GeodeticShiftFromOrToWGS84(GeodeticCoordinates sourceCoordinates, int coef) {
        double sourceLongitude = sourceCoordinates.longitude;
        double sourceLatitude = sourceCoordinates.latitude;
        double sourceHeight = sourceCoordinates.height;

        //formati: LLH Lat Lon Height
        //shift
        GeodeticCoordinates wgs84GeodeticCoordinates = molodenskyShift(TranMerc_a, coef * deltaA, TranMerc_f, coef * deltaF, coef * deltaX, coef * deltaY, coef * deltaZ, sourceLongitude, sourceLatitude, sourceHeight);

        return wgs84GeodeticCoordinates;
    }

    /**
     * Standard Molodensky shift. Angles are in radians; height and deltas are in metres.
     */
    private GeodeticCoordinates molodenskyShift(double a, double da, double f, double df, double dx, double dy, double dz, double sourceLongitude, double sourceLatitude, double sourceHeight)
    {
        double tLon_in;
        // This wrapped longitude is used only for the trigonometry. The result is still added to
        // the unwrapped sourceLongitude.
        if (sourceLongitude > Math.PI) tLon_in = (sourceLongitude - (2 * Math.PI));
        else tLon_in = sourceLongitude;

        double e2 = 2.0 * f - f * f;
        double ep2 = e2 / (1.0 - e2);
        double sin_Lat = Math.sin(sourceLatitude);
        double cos_Lat = Math.cos(sourceLatitude);
        double sin_Lon = Math.sin(tLon_in);
        double cos_Lon = Math.cos(tLon_in);
        double sin2_Lat = sin_Lat * sin_Lat;
        double w2 = 1.0 - e2 * sin2_Lat;
        double w = Math.sqrt(w2);
        double w3 = w * w2;
        // m is the meridian radius and n is the prime vertical radius, the same quantities as
        // SPHSR and SPHSN.
        double m = (1.0 - e2) * a / w3;
        double n = a / w;

        double dp1 = cos_Lat * dz - sin_Lat * cos_Lon * dx - sin_Lat * sin_Lon * dy;
        double dp2 = e2 * sin_Lat * cos_Lat / w * da;
        double dp3 = sin_Lat * cos_Lat * (2 * n + ep2 * m * sin2_Lat) * (1 - f) * df;
        double dp = (dp1 + dp2 + dp3) / (m + sourceHeight);
        // The division by cos_Lat makes the longitude change grow without bound toward the poles.
        double dl = (-sin_Lon * dx + cos_Lon * dy) / ((n + sourceHeight) * cos_Lat);
        double dh1 = cos_Lat * cos_Lon * dx + cos_Lat * sin_Lon * dy + sin_Lat * dz;
        double dh2 = -(w * da) + (1.0 - f) * a / w * sin2_Lat * df;
        double dh = dh1 + dh2;

        double targetLatitude = sourceLatitude + dp;
        double targetLongitude = sourceLongitude + dl;
        double targetHeight = sourceHeight + dh;
        if (targetLongitude > 2 * Math.PI) targetLongitude -= 2 * Math.PI;
        if (targetLongitude < -Math.PI) targetLongitude += 2 * Math.PI;

        return new GeodeticCoordinates(targetLatitude, targetLongitude, targetHeight);
    }

}
