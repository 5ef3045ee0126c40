/*
 * Holds shared constants and two helpers that convert between braced currency-list text and a
 * two-column String array. Most constants are one of three kinds: string codes compared by value,
 * privilege bit flags paired with their letter codes, or runs of sequential int positions that
 * start at 0 under a shared prefix. parseCurrencyPrimitive splits text such as
 * {840=75.00,250=99.999} into code/value rows. buildCurrencyPrimitive joins such rows back into
 * that text and turns the decimal symbol from GUtil.lang into a period. main runs the parser on
 * three samples and prints the rows it gets.
 */
package exs.cfg;

import exc.com.GUtil;

public class MC  {

  /**
   * Nothing in this class reads NULLVALUE or NULLNUMBER, so any code that tests for them must
   * compare by value: with equals for the String and with == for the double.
   */
  public static final String NULLVALUE = "{NULL}";
  public static final double NULLNUMBER = -999.0;

  /**
   * Five one-letter privilege codes. PRIVCODES lists them in the same order as the bit flags in
   * PRIVILEGES, so the code at index i belongs to the flag at index i.
   */
  public static final String         READ_CODE      = "R"  ;
  public static final String          ADD_CODE      = "A"  ;
  public static final String       UPDATE_CODE      = "U"  ;
  public static final String       DELETE_CODE      = "D"  ;
  public static final String         HIDE_CODE      = "H"  ;

  /**
   * Each non-zero flag is a distinct power of two, so flags can be OR-ed into one int and tested
   * with AND. For example, READ | UPDATE is 0x0005, and 0x0005 & DELETE is 0, which shows that
   * DELETE is absent. NONE has no bits set.
   */
  public static final int               NONE      = 0x0000;
  public static final int               READ      = 0x0001;
  public static final int                ADD      = 0x0002;
  public static final int             UPDATE      = 0x0004;
  public static final int             DELETE      = 0x0008;
  public static final int               HIDE      = 0x0010;

  /**
   * These switch values are strings, not ints, so they must be compared with equals and not by
   * numeric value.
   */
  public static final String              OFF      = "0"; //  0000
  public static final String               ON      = "1"; //  0001
  public static final String        INVISIBLE      = "2"; //  0002

  /**
   * Four positions, 0 to 3, under the LST_ prefix. Each one is separate from the other prefixes
   * below that also start at 0.
   */
  public static final int       LST_SELECTED      = 0;
  public static final int          LST_DESCR      = 1; // C
  public static final int           LST_TYPE      = 2; // N
  public static final int           LST_CODE      = 3; // C


  /**
   * The log levels are 0 followed by the single bits 1, 2, 4 and 8, so any mix of them sums to a
   * unique value. For example, DEBUG plus ERROR gives 5.
   */
  public static final int        LOGLEVEL_NONE      = 0;
  public static final int       LOGLEVEL_DEBUG      = 1;
  public static final int        LOGLEVEL_INFO      = 2;
  public static final int       LOGLEVEL_ERROR      = 4;
  public static final int        LOGLEVEL_USER      = 8;

  /**
   * PRIVCODES and PRIVILEGES are parallel five-element arrays: R pairs with 0x0001, A with 0x0002,
   * U with 0x0004, D with 0x0008 and H with 0x0010. Reordering or extending one array without the
   * other breaks this pairing. The final modifier fixes only the array references, so the elements
   * can still be assigned.
   */
  public static final String[]        PRIVCODES = new String[]{READ_CODE, ADD_CODE, UPDATE_CODE, DELETE_CODE, HIDE_CODE};
  public static final int[]  PRIVILEGES = new int[] {READ, ADD, UPDATE, DELETE, HIDE};

  /**
   * Each value is the text that gets compared, not the field name. For example, SU_SUBMIT_FOR
   * holds SUBFOR and LOGON_AS holds LOGONAS.
   */
  public static final String        PRE_AUDITOR  = "PREAUDIT";
  public static final String       POST_AUDITOR  = "POSTAUDIT";
  public static final String    RECEIPT_SCANNER  = "RECSCAN";
  public static final String         TECH_ADMIN  = "TECHADM";
  public static final String       REPORT_ADMIN  = "RPTADM";
  public static final String         DATA_ENTRY  = "DATAENT";
  public static final String      SU_SUBMIT_FOR  = "SUBFOR";
  public static final String     SU_PREPARE_FOR  = "PREPFOR";
  public static final String           LOGON_AS  = "LOGONAS";


  /**
   * Several of these values are shortened from their field names: SFILTER holds SFILT, FILTER
   * holds FILTR and PROFILE holds PROF. Matching must use these exact values.
   */
  public static final String DATA    = "DATA";
  public static final String TASK    = "TASK";
  public static final String TABLE   = "TABLE";
  public static final String VALUE   = "VALUE";
  public static final String SFILTER = "SFILT";
  public static final String PROFILE = "PROF";
  public static final String FILTER  = "FILTR";
  public static final String CODE    = "CODE";
  public static final String STEM    = "STEM";

  public static final String GROUP       = "GROUP";
  public static final String USER_GROUP  = "USRGRP";
  public static final String PRIVILEGE   = "PRIV";
  public static final String ACTION      = "ACTION";

  public static final String POOL         = "POOL";
  public static final String ROLE         = "ROLE";


  public static final String SYSTEM      = "SYSTEM";

  /**
   * PRODUCT holds PRODCT and EMP_GROUP holds EMPGRP, not the spelled-out names.
   */
  public static final String PRODUCT     = "PRODCT";
  public static final String FORM        = "FORM";
  public static final String EMP_GROUP   = "EMPGRP";


  /**
   * These values also differ from their field names: ACTIVITY is VIEWACTV, WORK_QUEUE is VIEWWRKQ
   * and REPORTS is VIEWRPT.
   */
  public static final String ACTIVITY    = "VIEWACTV";
  public static final String WORK_QUEUE  = "VIEWWRKQ";
  public static final String VIEW_LOG    = "VIEWLOG";
  public static final String REPORTS     = "VIEWRPT";

  /**
   * SERVER holds CFGSERV and TASKS holds TASKMAINT. The remaining values here match their field
   * names.
   */
  public static final String SERVER      = "CFGSERV";
  public static final String RECEIPTS    = "RECINPUT";
  public static final String TBLMAINT    = "TBLMAINT";
  public static final String VALMAINT    = "VALMAINT";
  public static final String TASKS       = "TASKMAINT";
  public static final String CMPMAINT    = "CMPMAINT";
  public static final String HOLIDAY     = "HOLIDAY";
  public static final String COMPANY     = "COMPANY";
  public static final String FOLDER      = "FOLDER";
  public static final String COMPPROD    = "COMPPROD";
  public static final String PROFLINK    = "PROFLINK";
  public static final String REGLANG     = "REGLANG";
  public static final String ADMPRD      = "ADMPRD";
  public static final String DASHBOARD   = "DASHBOARD";


  public static final String IMGLOCAL_CFGSERV   = "IMGLOCAL_CFGSERV";
  /**
   * IMGLOCAL_CMPMAINT holds the text IMGLOCAL_COMPANY rather than its own name, so a search by
   * value must use that text.
   */
  public static final String IMGLOCAL_CMPMAINT  = "IMGLOCAL_COMPANY";
  public static final String IMGSERV_CMPMAINT   = "IMGSERV_CMPMAINT";
  public static final String IMGSERV_CONTAINER  = "IMGSERV_CONTAINER";


  /**
   * An array of REG_SIZE elements has exactly the indexes REG_COMPID (0) through REG_SEQ (9) that
   * are declared below.
   */
  public static final int        REG_SIZE      = 10;

  /**
   * COMP_SIZE equals the count of the thirteen COMP_ positions below, which run from COMP_COMPID
   * (0) to COMP_PROFS (12).
   */
  public static final int        COMP_SIZE      = 13;

  public static final String    REPORT = "REPORT";
  public static final String   RPTSEC = "RPTSEC";
  public static final String   RPTVW = "RPTVW";

  /**
   * AUTOAPPROVED here and STATUS_AUTOAPPROVED further down hold the same text, so equals treats
   * them as one value.
   */
  public static final String AUTOAPPROVED   = "AUTOAPPROVED";
  public static final String   APPROVED   = "APPROVED";
  public static final String   REJECTED   = "REJECTED";

  /**
   * These are method keywords. The two multi forms carry an M- prefix, so M-UPDATE never equals
   * UPDATE and M-DELETE never equals DELETE.
   */
  public static final String API_GET        ="GET";
  public static final String API_GETNAMES   ="GETNAMES";
  public static final String API_GETSTATUS  ="GETSTATUS";
  public static final String API_ADD        ="ADD";
  public static final String API_UPDATE     ="UPDATE";
  public static final String API_DELETE     ="DELETE";
  public static final String API_START      ="START";
  public static final String API_STOP       ="STOP";
  public static final String API_GETLOG     ="GETLOG";
  public static final String API_GETLIST    ="GETLIST";
  public static final String API_MULTI_UPDATE     ="M-UPDATE";
  public static final String API_MULTI_DELETE     ="M-DELETE";

  /**
   * PRV_ positions run from 0 to 10 and have no size constant. After the name and type, parameters
   * 1 to 5 take positions 3 to 7.
   */
  public static final int      PRV_COMPID             =0;
  public static final int          PRV_NAME             =1;
  public static final int          PRV_TYPE             =2;

  public static final int         PRV_PARM1             =3;
  public static final int         PRV_PARM2             =4;
  public static final int         PRV_PARM3             =5;
  public static final int         PRV_PARM4             =6;
  public static final int         PRV_PARM5             =7;

  public static final int        PRV_LAST_USER             =8;
  public static final int          PRV_LAST_TS             =9;
  public static final int          PRV_DESCR             =10;

  /**
   * REG_ and PRV_ share several field names but not their positions. REG_DESCR is 3 while
   * PRV_DESCR is 10, and REG_PARM1 is 4 while PRV_PARM1 is 3, so one set of positions cannot stand
   * in for the other.
   */
  public static final int      REG_COMPID             =0;
  public static final int          REG_NAME             =1;
  public static final int          REG_TYPE             =2;
  public static final int         REG_DESCR             =3;
  public static final int         REG_PARM1             =4;
  public static final int         REG_PARM2             =5;
  public static final int         REG_PARM3             =6;
  public static final int         REG_PARM4             =7;
  public static final int         REG_PARM5             =8;
  public static final int           REG_SEQ             =9;

  /**
   * DAPI_ positions skip 5: DAPI_TYPE is 4 and DAPI_CURR is 6. No constant names index 5, and the
   * highest, DAPI_DATA, is 9.
   */
  public static final int      DAPI_COMPID             =0;
  public static final int     DAPI_PROF_TYPE             =1;
  public static final int     DAPI_PROF_INST             =2;
  public static final int         DAPI_NAME             =3;
  public static final int         DAPI_TYPE             =4;
  public static final int         DAPI_CURR             =6;
  public static final int         DAPI_LANG             =7;
  public static final int       DAPI_TARGET             =8;
  public static final int         DAPI_DATA             =9;

  /**
   * DATA_ positions run from 0 to 8. They are unrelated to the String DATA above, despite the
   * shared prefix.
   */
  public static final int        DATA_UNIQUE_ID             =0;
  public static final int           DATA_NAMES             =1;
  public static final int        DATA_TEMPLATE             =2;
  public static final int           DATA_SEQNO             =3;
  public static final int          DATA_FILTER             =4;
  public static final int         DATA_STEMKEY             =5;
  public static final int        DATA_STEMPARM             =6;
  public static final int        DATA_LANGROWS             =7;
  public static final int        DATA_STEMROWS             =8;

  public static final int            LANG_LANG             =0;
  public static final int           LANG_VALUE             =1;
  public static final int         LANG_USER_ID             =2;
  public static final int       LANG_TIMESTAMP             =3;

  public static final int             ACT_NAME             =0;
  public static final int            ACT_DESCR             =1;
  public static final int           ACT_GROUPS             =2;

  /**
   * GRP_ and ACT_ both begin with a name at 0 and a description at 1. GRP_ continues with three
   * more positions, up to 4.
   */
  public static final int             GRP_NAME             =0;
  public static final int            GRP_DESCR             =1;
  public static final int       GRP_PRIVILEGES             =2;
  public static final int         GRP_PRODUCTS             =3;
  public static final int         GRP_RPTSECPRIVS          =4;

  /**
   * The four API_ parameters take positions 3 to 6, so parameter n sits at API_PARM0 + n. For
   * example, API_PARM2 is 3 + 2 = 5.
   */
  public static final int         API_COMPID             =0;
  public static final int             API_TYPE             =1;
  public static final int           API_METHOD             =2;
  public static final int            API_PARM0             =3;
  public static final int            API_PARM1             =4;
  public static final int            API_PARM2             =5;
  public static final int            API_PARM3             =6;

  /**
   * COMP_ positions run from 0 to 12 without gaps, and COMP_SIZE above gives their count.
   */
  public static final int            COMP_COMPID             =0;
  public static final int         COMP_COMPKEY             =1;
  public static final int        COMP_COMPNAME             =2;
  public static final int          COMP_STATUS             =3;
  public static final int          COMP_SSOURL             =4;
  public static final int           COMP_DOMAINS             =5;
  public static final int          COMP_MNEMONIC             =6;
  public static final int         COMP_LAST_USER             =7;
  public static final int       COMP_LAST_UPDATE             =8;
  public static final int         COMP_PRODUCTS             =9;
  public static final int           COMP_CONFIG             =10;
  public static final int       COMP_LOGSETTING             =11;
  public static final int            COMP_PROFS             =12;

  /**
   * PROD_, COMPPROD_, USRPROD_ and PROF_ each restart at 0. Equal numbers under different prefixes
   * are unrelated, for example PROD_PRODID 0 and COMPPROD_PRODID 1.
   */
  public static final int             PROD_PRODID             =0;
  public static final int         PROD_PRODNAME             =1;
  public static final int       PROD_APPLET_NAME             =2;
  public static final int    PROD_APPLET_VERSION             =3;

  public static final int         COMPPROD_COMPID             =0;
  public static final int         COMPPROD_PRODID             =1;
  public static final int      COMPPROD_REGAPP_IND             =2;
  public static final int    COMPPROD_SELF_REG_IND             =3;

  /**
   * USRPROD_ puts the user id at 0 and the company id at 1, in that order.
   */
  public static final int         USRPROD_USERID             =0;
  public static final int         USRPROD_COMPID             =1;
  public static final int         USRPROD_PRODID             =2;
  public static final int           USRPROD_STATUS             =3;
  public static final int         USRPROD_REG_DATE             =4;
  public static final int      USRPROD_FIRST_NAME             =5;
  public static final int     USRPROD_MIDDLE_INIT             =6;
  public static final int       USRPROD_LAST_NAME             =7;
  public static final int          USRPROD_FILTER             =8;

  public static final int            PROF_COMPID             =0;
  public static final int        PROF_PROF_TYPE             =1;
  public static final int        PROF_PROF_INST             =2;
  public static final int             PROF_DESCR             =3;
  public static final int         PROF_LINK_KEYS             =4;
  public static final int         PROF_LAST_USER             =5;
  public static final int       PROF_LAST_UPDATE             =6;

  /**
   * STATUS_AUTOAPPROVED holds the same text as AUTOAPPROVED above.
   */
  public static final String STATUS_PENDING = "PENDING";
  public static final String STATUS_REGAPPROVED = "REGAPPROVED";
  public static final String STATUS_AUTOAPPROVED = "AUTOAPPROVED";


  /**
   * The run types are the single letters A to F, in declaration order.
   */
  public static final String RUNTYPE_AUTOSTART = "A";
  public static final String RUNTYPE_ON_DEMAND = "B";
  public static final String RUNTYPE_ONE_TIME = "C";
  public static final String RUNTYPE_RECUR_DAY = "D";
  public static final String RUNTYPE_RECUR_INT = "E";
  public static final String RUNTYPE_COMPLETION = "F";


  /**
   * These letters overlap the RUNTYPE_ values: A is both TASK_UPON_COMPLETION and
   * RUNTYPE_AUTOSTART. A letter's meaning therefore depends on which group it is compared against.
   */
  public static final String TASK_UPON_COMPLETION = "A";
  public static final String TASK_UPON_FAILURE = "F";
  public static final String TASK_UPON_SUCCESS = "S";

  /**
   * TASK_ positions run without gaps from 0 to 28, which is 29 in all. There is no TASK_SIZE
   * constant, so an array with a slot for each of them needs TASK_QUEUED + 1 elements.
   */
  public static final int       TASK_COMPID                 =0;
  public static final int       TASK_TASKID                 =1;
  public static final int       TASK_NAME                 =2;
  public static final int       TASK_RUNTYPE                 =3;
  public static final int       TASK_FREQUENCY                 =4;
  public static final int       TASK_ONETIME_DATE                 =5;
  public static final int       TASK_PRE_TASKID                 =6;
  public static final int       TASK_RUN_HHMM                 =7;
  public static final int       TASK_START_HHMM                 =8;
  public static final int       TASK_STOP_HHMM                 =9;
  public static final int       TASK_SEND_EMAIL                 =10;
  public static final int       TASK_ENABLED_IND                 =11;
  public static final int       TASK_RUN_MISSED_IND                 =12;
  public static final int       TASK_RUN_HOLIDAY_IND                 =13;
  public static final int       TASK_DEBUG_IND                 =14;
  public static final int       TASK_CONFIRM_IND                 =15;
  public static final int       TASK_RETRY_COUNT                 =16;
  public static final int       TASK_RETRY_WAIT_MIN                 =17;
  public static final int       TASK_CLASS_CODE                 =18;
  public static final int       TASK_LAST_USER                 =19;
  public static final int       TASK_LAST_TS                 =20;
  public static final int       TASK_EMAIL                 =21;
  public static final int       TASK_PARMS                 =22;
  public static final int       TASK_RUNNING                 =23;
  public static final int       TASK_HISTORY                 =24;
  public static final int       TASK_STATUS                  =25;
  public static final int       TASK_MAX_HISTORY             =26;
  public static final int       TASK_FILTER                  =27;
  public static final int       TASK_QUEUED                  =28;

  /**
   * TASKP_, TASKH_ and TASKR_ each keep the company id at 0 and the task id at 1, and differ after
   * that. The start timestamp is 2 in both TASKH_ and TASKR_, but the thread id is 4 in TASKH_ and
   * 3 in TASKR_.
   */
  public static final int       TASKP_COMPID                  =0;
  public static final int       TASKP_TASKID                  =1;
  public static final int       TASKP_NAME                    =2;
  public static final int       TASKP_VALUE                   =3;

  public static final int       TASKH_COMPID                  =0;
  public static final int       TASKH_TASKID                  =1;
  public static final int       TASKH_START_TS                =2;
  public static final int       TASKH_STOP_TS                 =3;
  public static final int       TASKH_THREADID                =4;
  public static final int       TASKH_RETCODE                 =5;
  public static final int       TASKH_MSGTEXT                 =6;
  public static final int       TASKH_SERVER_IP               =7;
  public static final int       TASKH_SERVER_PORT             =8;
  public static final int       TASKH_START_USER              =9;
  public static final int       TASKH_REPORTS                 =10;
  public static final int       TASKH_FILTER                  =11;

  public static final int       TASKR_COMPID                  =0;
  public static final int       TASKR_TASKID                  =1;
  public static final int       TASKR_START_TS                =2;
  public static final int       TASKR_THREADID                =3;
  public static final int       TASKR_SERVER_IP               =4;
  public static final int       TASKR_SERVER_PORT             =5;
  public static final int       TASKR_START_USER              =6;
  public static final int       TASKR_FILTER                  =7;

  /**
   * USER_ positions run from 0 to 19. USER_MIDDLE_INIT is 5 here but USRPROD_MIDDLE_INIT is 6, so
   * the two layouts cannot be used in place of each other.
   */
  public static final int         USER_COMPID                  =0;
  public static final int         USER_USERID                  =1;
  public static final int          USER_EMPNO                  =2;
  public static final int          USER_EMAIL                  =3;
  public static final int     USER_FIRST_NAME                  =4;
  public static final int    USER_MIDDLE_INIT                  =5;
  public static final int      USER_LAST_NAME                  =6;
  public static final int            USER_ORG                  =7;
  public static final int           USER_LANG                  =8;
  public static final int      USER_CORPCARDNO                  =9;
  public static final int         USER_PCARDNO                  =10;
  public static final int  USER_CHALLNG_QUEST                  =11;
  public static final int    USER_CHALLNG_ANS                   =12;
  public static final int            USER_UID                  =13;
  public static final int       USER_PRODUCTS                  =14;
  public static final int         USER_CUSTOM                  =15;
  public static final int     USER_REJ_REASON                  =16;
  public static final int     USER_NAME_ON_CARD                =17;
  public static final int           USER_CTYID                 =18;
  public static final int           USER_LOCKED                =19;

  /**
   * RPT_ positions run from 0 to 6, with the company id last at 6 rather than at 0 as in the TASK_
   * and USER_ groups.
   */
  public static final int          RPT_CREATE_DATE               =0;
  public static final int          RPT_DISPLAY_NAME              =1;
  public static final int          RPT_FILE_TYPE                 =2;
  public static final int          RPT_NAME                      =3;
  public static final int          RPT_FILTER                    =4;
  public static final int     RPT_EXPIRE_DATE                    =5;
  public static final int          RPT_COMPID                    =6;

  /**
   * The three DASH_ groups reuse the same low numbers. DASH_REPTYPES, DASH_REPTYPE and
   * DASH_RES_COMPID are all 0, so each constant goes only with the other members of its own group.
   */
  public static final int     DASH_REPTYPES               =0;
  public static final int     DASH_DATETYPE               =1;
  public static final int     DASH_START                  =2;
  public static final int     DASH_END                    =3;

  public static final int     DASH_REPTYPE          =0;
  public static final int     DASH_REPKEY           =1;
  public static final int     DASH_KEYS             =2;
  public static final int     DASH_TYPES            =3;
  public static final int     DASH_COMPIDS          =4;
  public static final int     DASH_RESULT           =5;

  /**
   * DASH_RES_ positions run from 0 to 9, and the three open numbers take 7, 8 and 9.
   */
  public static final int     DASH_RES_COMPID          =0;
  public static final int     DASH_RES_KEY             =1;
  public static final int     DASH_RES_SUBKEYTYPE      =2;
  public static final int     DASH_RES_SUBKEY          =3;
  public static final int     DASH_RES_DATE            =4;
  public static final int     DASH_RES_HOUR            =5;
  public static final int     DASH_RES_RATE            =6;
  public static final int     DASH_RES_OPENNUM1        =7;
  public static final int     DASH_RES_OPENNUM2        =8;
  public static final int     DASH_RES_OPENNUM3        =9;

  /**
   * DYN_REGLANG holds the same text as REGLANG above, and DYN_DASHBOARD holds the same text as
   * DASHBOARD, so equals cannot tell these pairs apart.
   */
  public static final String DYN_RPT_EXPIRATION = "RPT_EXPIRATION";
  public static final String DYN_TASK_HISTORY = "TASK_HISTORY";
  public static final String DYN_TASK_REPORT_DISPLAY = "TASK_REPORT_DISPLAY";
  public static final String DYN_REGLANG = "REGLANG";

  public static final String DYN_DASHBOARD = "DASHBOARD";

  public static final String DYN_AUDIT_LOG = "AUDIT_LOG";

  public static final String DYN_PROFILE_OPTIONS = "PROFILE_OPTIONS";

  public static final String DYN_LATE_PREFILL = "LATE_PREFILL";

  public static final String DYN_MSGPACKET_LANGCODE = "MSGPACKET_LANGCODE";

  public static final String DYN_TASK_FILTER = "TASK_FILTER";

  public static final String DYN_IMAGE_CLIENT = "IMAGE_CLIENT";

  public static final String DYN_IMAGE_SHARED = "IMAGE_SHARED";

  public static final String DYN_TASK_QUEUE = "TASK_QUEUE";

  public static final String DYN_IMAGE_CODE128 = "IMAGE_CODE128";

  /**
   * The encryption type numbers start at 1, so 0 matches neither type.
   */
  public static final int IMAGE_AES256_ENCTYPE = 1;

  public static final int IMAGE_AES128_ENCTYPE = 2;

  /**
   * The query kinds also start at 1, which leaves 0 unassigned.
   */
  public static final int     IMAGE_QUERY_AVAIL_FOR_MATCH       =1;
  public static final int     IMAGE_QUERY_AVAIL_FOR_ADMIN_OVERRIDE        =2;

  /**
   * None of these image method names equals any of the API_ method words above. For example,
   * GET_LIST_QUERY differs from GETLIST.
   */
  public static final String API_IMAGE_GETLIST_QUERY = "GET_LIST_QUERY";
  public static final String API_IMAGE_ADD_ACTIVITY = "ADD_ACTIVITY";
  public static final String API_IMAGE_ACTIVATE_COMPANY = "ACTIVATE_COMPANY";
  public static final String API_IMAGE_ACTIVATE_SHARED_COMPANY = "ACTIVATE_SHARED_COMPANY";
  public static final String API_IMAGE_IMPORT_CERT = "IMPORT_CERT";
  public static final String API_IMAGE_GET_RECLIST = "GET_RECLIST";
  public static final String API_IMAGE_LOOKUP_RPTKEY = "LOOKUP_RPTKEY";
  public static final String API_IMAGE_MOVE_RPTKEY = "MOVE_RPTKEY";

  /**
   * IMAGE_PROXY_ positions run from 0 to 4.
   */
  public static final int IMAGE_PROXY_COMPID = 0;
  public static final int IMAGE_PROXY_USERID = 1;
  public static final int IMAGE_PROXY_IP_ADDR = 2;
  public static final int IMAGE_PROXY_TS = 3;
  public static final int IMAGE_PROXY_VERSION = 4;

  /**
   * IMAGE_GET_ puts the unique id last at 3, while IMAGE_LIST_ puts it first at 0.
   */
  public static final int  IMAGE_GET_RPTKEY = 0;
  public static final int IMAGE_GET_CTIME = 1;
  public static final int IMAGE_GET_TIFF_BYTES = 2;
  public static final int IMAGE_GET_UNIQUEID = 3;

  /**
   * IMAGE_LIST_ positions run from 0 to 12 without gaps, with the company id at 3.
   */
  public static final int IMAGE_LIST_UNIQUEID = 0;
  public static final int IMAGE_LIST_CONTAINER = 1;
  public static final int IMAGE_LIST_STATUS = 2;
  public static final int IMAGE_LIST_COMPID = 3;
  public static final int IMAGE_LIST_BARCODE = 4;
  public static final int IMAGE_LIST_DIRECTORY = 5;
  public static final int IMAGE_LIST_FILE_NAME = 6;
  public static final int IMAGE_LIST_SIZE = 7;
  public static final int IMAGE_LIST_NUMPAGES = 8;
  public static final int IMAGE_LIST_SOURCE = 9;
  public static final int IMAGE_LIST_CTIME = 10;
  public static final int IMAGE_LIST_ATIME = 11;
  public static final int IMAGE_LIST_ERROR_CODE = 12;

  /**
   * Two more image method names that belong with the other API_IMAGE_ names above, though they are
   * declared after the position groups.
   */
  public static final String API_IMAGE_RESET_SECRET = "RESET_SECRET";
  public static final String API_IMAGE_EXPORT_CERT = "EXPORT_CERT";

  public static final String IMAGE_TYPE_COMPANY = "IMAGE_COMPANY";
  public static final String IMAGE_TYPE_CONTACT = "IMAGE_CONTACT";
  public static final String IMAGE_TYPE_FAXDEF = "IMAGE_FAXDEF";
  public static final String IMAGE_TYPE_CONTAINER = "IMAGE_CONTAINER";
  public static final String IMAGE_TYPE_COMPIMG = "IMAGE_COMPIMG";
  public static final String IMAGE_TYPE_RECEIPT = "IMAGE_RECEIPT";
  public static final String IMAGE_TYPE_DNIS = "IMAGE_DNIS";
  public static final String IMAGE_TYPE_FILE = "IMAGE_FILE";

  /**
   * These letters only have meaning among the IMAGE_COMP_ values. D is also
   * COMPIMG_STATUS_DISABLED and C is also COMPIMG_STATUS_ACTIVE.
   */
  public static final String IMAGE_COMP_ACTIVE = "A";
  public static final String IMAGE_COMP_CREATED = "C";
  public static final String IMAGE_COMP_INACTIVE = "I";
  public static final String IMAGE_COMP_DELETED = "D";
  public static final String IMAGE_COMP_NEW = "N";

  /**
   * IMAGE_COMP_ positions run from 0 to 10. They form an int group that is separate from the
   * IMAGE_COMP_ status letters just above.
   */
  public static final int IMAGE_COMP_COMPID          =0;
  public static final int IMAGE_COMP_COMPNAME        =1;
  public static final int IMAGE_COMP_STATUS          =2;
  public static final int IMAGE_COMP_SHAREDSECRET    =3;
  public static final int IMAGE_COMP_ENCRYPTION_MODE    =4;
  public static final int IMAGE_COMP_ACTIVIATION_CODE     =5;
  public static final int IMAGE_COMP_CTIME        =6;
  public static final int IMAGE_COMP_LAST_USER    =7;
  public static final int IMAGE_COMP_LAST_UPDATE  =8;
  public static final int IMAGE_COMP_FAXDEF       =9;
  public static final int IMAGE_COMP_CONTACTS     =10;

  /**
   * IMAGE_FAXDEF_ positions run from 0 to 17 without gaps, and the two code arrays take the last
   * two slots, 16 and 17.
   */
  public static final int IMAGE_FAXDEF_COMPID          =0;
  public static final int IMAGE_FAXDEF_DNIS_ID         =1;
  public static final int IMAGE_FAXDEF_PRODID       =2;
  public static final int IMAGE_FAXDEF_DNIS            =3;
  public static final int IMAGE_FAXDEF_FAX_NUMBER      =4;
  public static final int IMAGE_FAXDEF_COUNTRY_CODE    =5;
  public static final int IMAGE_FAXDEF_TOLLFREE        =6;
  public static final int IMAGE_FAXDEF_BARCODE_MASK    =7;
  public static final int IMAGE_FAXDEF_BARCODE_PREFIX  =8;
  public static final int IMAGE_FAXDEF_BARCODE_TEXTLOC  =9;
  public static final int IMAGE_FAXDEF_DESCRIPTION     =10;
  public static final int IMAGE_FAXDEF_LAST_USER       =11;
  public static final int IMAGE_FAXDEF_LAST_UPDATE     =12;
  public static final int IMAGE_FAXDEF_BATCH_SIZE      =13;
  public static final int IMAGE_FAXDEF_SYMBOLOGY       =14;
  public static final int IMAGE_FAXDEF_MIN_PAGES       =15;
  public static final int IMAGE_FAXDEF_ALPHACODE_ARRAY =16;
  public static final int IMAGE_FAXDEF_NUMCODE_ARRAY   =17;

  public static final int IMAGE_CONTACTS_COMPID                =0;
  public static final int IMAGE_CONTACTS_CONTACT_ID            =1;
  public static final int IMAGE_CONTACTS_CONTACT_NAME          =2;
  public static final int IMAGE_CONTACTS_CONTACT_EMAIL         =3;
  public static final int IMAGE_CONTACTS_CONTACT_PHONE         =4;
  public static final int IMAGE_CONTACTS_LAST_USER             =5;
  public static final int IMAGE_CONTACTS_LAST_UPDATE           =6;

  /**
   * IMAGE_CONT_ positions run from 0 to 13. Unlike the neighbouring groups, this group has no
   * company id position.
   */
  public static final int IMAGE_CONT_IMAGE_CONTAINER           =0;
  public static final int IMAGE_CONT_READ_WRITE_FLAG           =1;
  public static final int IMAGE_CONT_TYPE                      =2;
  public static final int IMAGE_CONT_MOUNTPOINT                =3;
  public static final int IMAGE_CONT_SIZE                      =4;
  public static final int IMAGE_CONT_USED                      =5;
  public static final int IMAGE_CONT_ALERT                     =6;
  public static final int IMAGE_CONT_NUMITEMS                  =7;
  public static final int IMAGE_CONT_MAXITEMS_PERDIR           =8;
  public static final int IMAGE_CONT_DESCRIPTION               =9;
  public static final int IMAGE_CONT_CTIME                     =10;
  public static final int IMAGE_CONT_MANAGER_CLASS             =11;
  public static final int IMAGE_CONT_LAST_USER                 =12;
  public static final int IMAGE_CONT_LAST_UPDATE               =13;

  /**
   * IMAGE_RECEIPTS_ positions skip 4: DESCR is 3 and RECSUB is 5, so no constant names index 4.
   */
  public static final int   IMAGE_RECEIPTS_RPTKEY               =  0;
  public static final int   IMAGE_RECEIPTS_EXPDATE              =  1;
  public static final int   IMAGE_RECEIPTS_EXPAMT               =  2;
  public static final int   IMAGE_RECEIPTS_DESCR                =  3;
  public static final int   IMAGE_RECEIPTS_RECSUB               =  5;
  public static final int   IMAGE_RECEIPTS_STATUS               =  6;

  public static final int            IMAGE_CODE_MAP_COMPID                =0;
  public static final int            IMAGE_CODE_MAP_DNIS_ID               =1;
  public static final int            IMAGE_CODE_MAP_ALPHACODE             =2;
  public static final int            IMAGE_CODE_MAP_NUMCODE               =3;

  /**
   * The company image states are A to D in order, and the trailing words label the first two.
   */
  public static final String COMPIMG_STATUS_PENDING_IMPORT        = "A";  // requested
  public static final String COMPIMG_STATUS_PENDING_ACTIVATE        =  "B";  // imported
  public static final String COMPIMG_STATUS_ACTIVE                  =   "C";
  public static final String COMPIMG_STATUS_DISABLED              =   "D";

  /**
   * COMPIMG_ positions run from 0 to 8. COMPIMG_COMPID at 0 and COMPIMG_IMAGE_COMPID at 1 are two
   * separate id slots.
   */
  public static final int  COMPIMG_COMPID                =0;
  public static final int COMPIMG_IMAGE_COMPID          =1;
  public static final int COMPIMG_STATUS               =2;
  public static final int COMPIMG_ACTVDATE            =3;
  public static final int COMPIMG_CERTIFICATE        =4;
  public static final int COMPIMG_LAST_USER         =5;
  public static final int COMPIMG_LAST_UPDATE      =6;
  public static final int COMPIMG_COMPNAME     =7;
  public static final int COMPIMG_COMPFAX       =8;

  /**
   * COMPFAX_ positions run from 0 to 6, ending with the barcode map at 6.
   */
  public static final int  COMPFAX_COMPID                =0;
  public static final int COMPFAX_FAX_NUMBER          =1;
  public static final int COMPFAX_COUNTRY_CODE               =2;
  public static final int COMPFAX_PRODID            =3;
  public static final int COMPFAX_LAST_USER         =4;
  public static final int COMPFAX_LAST_UPDATE      =5;
  public static final int COMPFAX_BARCODE_MAP     =6;

  /**
   * Splits a braced list such as {840=75.00,250=99.999} into rows of {code, value}. It first
   * counts commas to size the result, then walks the text once: { marks where text starts, =
   * closes a code, and , or } closes a value and moves on to the next row. Empty input returns a
   * zero-length array, and a null argument throws NullPointerException at length().
   */
  public static String[][] parseCurrencyPrimitive(String curr) {
    int len = curr.length();
    if (len==0) return new String[0][0];
    int c, posStart=0,cnt=0;
    char ch;
    for (c=0; c<len; c++) {
      ch = curr.charAt(c);
      if (ch==',') cnt++;
    }
    // There is one more row than there are commas, so the two commas in
    // {840=75.00,250=99.999,300=888.98} give three rows. Commas are counted anywhere in the text,
    // so the row count relies on no comma appearing inside a code or value.
    cnt++;
    String[][] curs = new String[cnt][2];
    // From here on, cnt is the index of the row being filled rather than the row count.
    cnt=0;
    for (c=0; c<len; c++) {
      ch = curr.charAt(c);
      switch (ch) {
        // Only resets the start position, so text before the brace is skipped.
        case '{':
          posStart = c+1;
          break;
        // Closes the last value and advances cnt, so after a well-formed list cnt equals the
        // number of rows.
        case '}':
          curs[cnt][1] = curr.substring(posStart,c);
          posStart = c+1;
          cnt++;
          break;
        // Stores the code and presets the value to empty. A row whose value is written as nothing,
        // as in 840= before a comma, therefore ends with an empty string rather than null.
        case '=':
          curs[cnt][0] = curr.substring(posStart,c);
          curs[cnt][1] = "";
          posStart = c+1;
          break;
        // Closes a value and moves to the next row. In {840=,250=99.99}, the comma right after =
        // stores an empty value for 840, and 250 then gets 99.99 at the closing brace.
        case ',':
          curs[cnt][1] = curr.substring(posStart,c);
          posStart = c+1;
          cnt++;
          break;
        default: continue;
      }
    }
    // Patches only the last counted row: a row closed without any = keeps a null code, so {}
    // becomes one row whose code and value are both empty. Earlier rows that lack = keep a null
    // code. If the text has no closing brace, the final pair is never closed and cnt does not
    // advance for it, so its value stays as the empty string set at =.
    if (cnt>0) {
      if (curs[cnt-1][0]==null) {
        curs[cnt-1][0]="";
      }
      if (curs[cnt-1][1]==null) {
        curs[cnt-1][1]="";
      }
    }
    return curs;
  }

  /**
   * Joins code/value rows back into braced text such as {840=75.00,250=99.99}, the form that
   * parseCurrencyPrimitive reads. Null or zero rows give null, not {}. With fillNonNullOnly, rows
   * whose value is blank after trimming are left out, and if every row is left out the result is
   * {}. Each row needs a non-null value, since trim or replace is called on it.
   */
  public static String buildCurrencyPrimitive(String[][] curs,boolean fillNonNullOnly) {
    if ((curs==null) || (curs.length==0)) return null;
    char decsym;
    // The decimal symbol comes from GUtil.lang when that is set and defaults to a period
    // otherwise. It is only used to normalise values and is never written out.
    if (GUtil.lang==null) {
      decsym = '.';
    } else {
      decsym = GUtil.lang.getDecSym();
    }
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    for (int c=0; c<curs.length; c++) {
      if (fillNonNullOnly) {
        // Blank values are skipped before the separator check, so no stray comma is left behind.
        // For example, the rows {840, 75.00} and {250, blank} give {840=75.00}.
        if (curs[c][1].trim().length()==0) continue;
      }
      // separator only after an entry has already been written
      if (sb.length()>1) sb.append(",");
      // A null code is appended as the text null by StringBuffer.
      sb.append(curs[c][0]);
      sb.append("=");
      String s = curs[c][1];
      // Replaces the locale decimal symbol with a period, so with a comma symbol 75,00 is written
      // as 75.00. When the symbol is already a period, nothing changes.
      s = s.replace(decsym,'.');
      sb.append(s);
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Runs the parser on three samples and prints each row. The first sample gives three rows
   * (840/75.00, 250/99.999, 300/888.98), the second gives one row, and the third shows 840 with an
   * empty value next to 250/99.99.
   */
  public static void main(String[] args) {
    String[][] x = parseCurrencyPrimitive("{840=75.00,250=99.999,300=888.98}");
    for (int z=0; z<x.length; z++) {
      System.out.println("Code="+x[z][0]+" Value="+x[z][1]);
    }
    x = parseCurrencyPrimitive("{840=100.00}");
    for (int z=0; z<x.length; z++) {
      System.out.println("Code="+x[z][0]+" Value="+x[z][1]);
    }
    x = parseCurrencyPrimitive("{840=,250=99.99}");
    for (int z=0; z<x.length; z++) {
      System.out.println("Code="+x[z][0]+" Value="+x[z][1]);
    }
  }

}
