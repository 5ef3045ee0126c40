package exs.cfg;

public class R
{
//	------------------------------------------------------------------
//				CONTROL FILE SECTION NAMES
//	------------------------------------------------------------------
public static final String SERVICES = "SERVICES";
public static final String SERVER   = "SERVER";
public static final String ROLES    = "ROLES";
public static final String SYSTEM   = "SYSTEM";
public static final String DEBUG    = "DEBUG";
public static final String REMOTE_IMAGE_SERVER = "IMAGE";

public static final int INITIALIZING = 100000;
public static final int RUNNING      = 100001;
public static final int STOPPING     = 100002;
public static final int RESTART      = 100003;
public static final int ERROR        = 100004;

public static final String DEFAULT     = "DEFAULT";
public static final String DEFINITIONS = "DEFS";
public static final String ATTRIBUTES  = "ATTRS";
public static final String DIRECTORY   = "DIR";
public static final String EVENT       = "EVT";
public static final String WORKFLOW    = "WRK";
public static final String MAIL        = "MAI";
public static final String DATABASE    = "DBS";
public static final String TABLE       = "TBL";
public static final String PROFILE 	   = "PRO";
public static final String RECOVERY    = "REC";
public static final String PROCLET     = "PRC";
public static final String IMAGE	   = "IMG";

//-----------------------------------------------------
           
public static final String SUBMIT     = "Submit";
public static final String FINAL      = "Final";

//-----------------------------------------------------

public static final String EVT_ALWAYS               = "Always";
public static final String EVT_FAILURE              = "Failure";
public static final String EVT_SUCCESS              = "Success";           
public static final String EVT_AUTOSTART            = "AutoStart";
public static final String EVT_ON_DEMAND            = "On Demand";
public static final String EVT_ONE_TIME             = "One Time";
public static final String EVT_RECUR_DAY            = "Recurring Day & Time";
public static final String EVT_RECUR_INT            = "Recurring Day & Time Interval";
public static final String EVT_COMPLETION 			= "Upon completion of an event";
public static final String[] Results      = {EVT_ALWAYS, EVT_FAILURE, EVT_SUCCESS};
public static final String[] EventTypes   = {EVT_AUTOSTART,EVT_ON_DEMAND,EVT_ONE_TIME,
											 EVT_RECUR_DAY,EVT_RECUR_INT,EVT_COMPLETION};

//-----------------------------------------------------

public static final String RUL_EXPROCESSOR   = "Exception Processor";
public static final String RUL_POSTAUDITOR   = "Post Auditor";
public static final String RUL_EMPLOYEE      = "Employee";
public static final String RUL_NOROUTING     = "No routing";

//-----------------------------------------------------

public static final String[] directoryFieldTypes = {"Primary", "Secondary", "Encrypted", "Unique"};

//-----------------------------------------------------
//             SERVICES SECTION FIELDS
//-----------------------------------------------------

public static final int DEF_SERVNAME   = 0;
public static final int DEF_CLASS      = 1;
public static final int DEF_PRIORITY   = 2;
public static final int DEF_ENABLED    = 3;
public static final int DEF_DEBUG      = 4;
public static final int DEF_SERVCODE   = 5;

//------------------------------------------------------------------
//				   SERVER SECTION FIELDS
//------------------------------------------------------------------
public static final int SVR_NAME              = 0;
public static final int SVR_PORT              = 1;
public static final int SVR_ADMPORT			  = 2;
public static final int SVR_HOME              = 3;
public static final int SVR_LOG_BACKUPS       = 4;
public static final int SVR_LOG_BUFCOUNT      = 5;
public static final int SVR_SECURITY_CLASS    = 6;
public static final int SVR_EMP_COUNT         = 7;
public static final int SVR_ADMIN_EMAIL       = 8;
public static final int SVR_PASSWORD_EMAIL    = 9;
public static final int SVR_ROLEMANAGER_CLASS = 10;
public static final int SVR_LEVEL             = 11;
public static final int SVR_FOLDER_STORE      = 12;
public static final int SVR_RPT_EXPIRE_MONTHS = 13;
public static final int SVR_FL_MAX_HISTORY	  = 14;

//------------------------------------------------------------------
//					ROLES SECTION FIELDS
//------------------------------------------------------------------
public static final int ROL_LIST            = 0;
public static final int ROL_ROLES           = 0;
public static final int ROL_EXPROC_ORGS     = 1;
public static final int ROL_POSTAUD_ORGS    = 2;

//------------------------------------------------------------------
//				DIRECTORY SECTION FIELDS
//------------------------------------------------------------------
public static final int DIR_TYPE        = 0;
public static final int DIR_LDAP_SERVER = 1;
public static final int DIR_LDAP_PORT   = 2;
public static final int DIR_MAX_ATTEMPTS= 3;
public static final int DIR_EXPIRE_DAYS = 4;
public static final int DIR_ATTRS       = 5;
public static final int DIR_CLASS       = 6;
public static final int DIR_CACHE_SIZE  = 7;
public static final int DIR_MINPASS_LENGTH = 8;

public static final int DIR_ATTRS_NAME     = 0;
public static final int DIR_ATTRS_LENGTH   = 1;
public static final int DIR_ATTRS_KEY_TEXT = 2;

//------------------------------------------------------------------
//				EVENT SECTION FIELDS
//------------------------------------------------------------------
public static final int EVT_LOG_BACKUPS = 0;
public static final int EVT_HOLIDAYS    = 1;

//------------------------------------------------------------------
//				EVENT DETAIL FIELDS
//------------------------------------------------------------------
public static final int EVD_LABEL          = 0;
public static final int EVD_TYPE           = 1;
public static final int EVD_ENABLED_IND    = 2;
public static final int EVD_RUNMISS_IND    = 3;
public static final int EVD_LOG_RESULT     = 4;
public static final int EVD_HOLIDAY_IND    = 5;
public static final int EVD_SEND_EMAIL     = 6;
public static final int EVD_EMAIL          = 7;
public static final int EVD_FREQ           = 8;
public static final int EVD_TIME           = 9;
public static final int EVD_RETRY_COUNT    = 10;
public static final int EVD_RETRY_WAIT     = 11;
public static final int EVD_CLASS_NAME     = 12;
public static final int EVD_CLASS_PARMS    = 13;
public static final int EVD_START_TIME     = 14;
public static final int EVD_END_TIME       = 15;
public static final int EVD_DEBUG          = 16;
public static final int EVD_CONFIRM_IND    = 17;
public static final int EVD_ONETIME_DATE   = 18;
public static final int EVD_TASKID         = 19;
public static final int EVD_LAST_TS  	   = 20;
public static final int EVD_PRE_TASKID     = 21;
public static final int EVD_MAX_HISTORY    = 22;

//------------------------------------------------------------------
//				APPROVERS SECTION FIELDS
//------------------------------------------------------------------
public static final int WRK_APPROVERS       = 0;

public static final int WRK_APPR_USERID     = 0;
public static final int WRK_APPR_TYPE       = 1;
public static final int WRK_APPR_RULETBL    = 2;
public static final int WRK_APPR_INTERVAL   = 3;
public static final int WRK_APPR_DESCRIPTION= 4;
public static final int WRK_APPR_CLASS      = 5;

//------------------------------------------------------------------
//				APPROVERS DETAILS FIELDS
//------------------------------------------------------------------
public static final int WRD_FORM_TYPE      = 0;
public static final int WRD_FORM_DAYS      = 1;
public static final int WRD_FORM_COMPDAYS  = 2;
public static final int WRD_DB_NAME        = 3;
public static final int WRD_DESCRIPTION    = 4;
public static final int WRD_SUBMIT_APPR	   = 5;
public static final int WRD_FINAL_APPR	   = 6;
public static final int WRD_APPR_DBCLASS  = 7;

//------------------------------------------------------------------
//				MAIL SECTION FIELDS
//------------------------------------------------------------------
public static final int MAI_FORMAT_CLASS  = 0;
public static final int MAI_EXT_PATH      = 1;
public static final int MAI_BATCH_SIZE    = 2;
public static final int MAI_SMTP_SERVER   = 3;
public static final int MAI_SMTP_PORT     = 4;
public static final int MAI_FOOTER1       = 5;
public static final int MAI_FOOTER2       = 6;
public static final int MAI_INTERVAL      = 7;
public static final int MAI_FROM_EMAILADDR= 8;

//------------------------------------------------------------------
//				DATABASE SECTION FIELDS
//------------------------------------------------------------------
public static final int DBM_ENCRYPT_KEY = 0;

public static final int DBS_LABEL         = 0;
public static final int DBS_JDBC_DRIVER   = 1;
public static final int DBS_URL           = 2;
public static final int DBS_USERID        = 3;
public static final int DBS_PASSWORD      = 4;
public static final int DBS_INIT_CONN     = 5;
public static final int DBS_MAX_IDLE_CONN = 6;
public static final int DBS_DESCRIPTION   = 7;

//------------------------------------------------------------------
//				TABLE SECTION FIELDS
//------------------------------------------------------------------
public static final int TBL_LIST             = 0;
public static final int TBL_LIST_NAME        = 0;
public static final int TBL_LIST_DESCRIPTION = 1;
public static final int TBL_LIST_TABLES      = 3;

//------------------------------------------------------------------
//				TABLE DETAILS FIELDS
//------------------------------------------------------------------
public static final int TBD_LABEL        = 0;
public static final int TBD_KEY_OFFSET   = 1;
public static final int TBD_KEY_LENGTH   = 2;
public static final int TBD_SERVER_CACHE = 3;
public static final int TBD_FILENAME     = 4;
public static final int TBD_EXT_PATH     = 5;
public static final int TBD_DESCRIPTION  = 6;
public static final int TBD_MAINTENANCE  = 7;
public static final int TBD_CLASS        = 8;
public static final int TBD_KEY_PADCHAR  = 9;
public static final int TBD_KEY_ALIGN    = 10;
public static final int TBD_EXIT_NAME    = 11;
public static final int TBD_EXIT_PARMS   = 12;

//------------------------------------------------------------------
//				PROCLET SECTION FIELDS
//------------------------------------------------------------------
public static final int PRC_PROCLET_THREADS = 0;
public static final int PRC_SESSION_TIMEOUT = 1;
public static final int PRC_CLIENT_TIMEOUT = 2;

//-----------------------------------------------------
//  			PROCLET DETAIL FIELDS
//-----------------------------------------------------
public static final int PRD_LABEL          = 0;
public static final int PRD_CLASS          = 1;
public static final int PRD_AUTH_LEVEL     = 2;
public static final int PRD_DESCRIPTION    = 3;
public static final int PRD_DEBUG          = 4;
public static final int PRD_PARMS          = 5;

//-----------------------------------------------------
//  			ACTIVITY DATA FIELDS
//-----------------------------------------------------
public static final int ACT_SYSTEM         = 0;
public static final int ACT_THREAD         = 1;
public static final int ACT_TRANSACTION    = 2;
public static final int ACT_EVENT          = 3;

//-----------------------------------------------------
//  			SYSTEM & ENVIRONMENT DATA FIELDS
//-----------------------------------------------------
public static final int SYS_TOTAL_MEMORY           = 0;
public static final int SYS_FREE_MEMORY            = 1;
public static final int SYS_TOTAL_DISK             = 2;
public static final int SYS_FREE_DISK              = 3;
public static final int SYS_SESSIONS               = 4;
public static final int SYS_SERVER_STARTTIME	   = 5;
public static final int SYS_JAVA_CLASSPATH         = 6;
public static final int SYS_JAVA_VERSION           = 7;
public static final int SYS_JAVA_VENDOR            = 8;
public static final int SYS_JAVA_HOME              = 9;
public static final int SYS_OP_SYSTEM              = 10;
public static final int SYS_OP_ARCH                = 11;
public static final int SYS_OP_VERSION             = 12;
public static final int SYS_TRANS_MINUTE           = 13;   
public static final int SYS_SERVER_STATUS          = 14;     
public static final int SYS_CONN_BACKLOG           = 15;     
public static final int SYS_SERVER_VERSION         = 16;               
                                                        
//-----------------------------------------------------
//  			THREAD DATA FIELDS
//-----------------------------------------------------
public static final int TRD_NAME                   = 0;
public static final int TRD_CLASS                  = 1;

//-----------------------------------------------------
//  			TRANSACTION DATA FIELDS
//-----------------------------------------------------
public static final int TRN_NAME                   = 0;
public static final int TRN_RUNS         		   = 1;
public static final int TRN_TOTAL_TIME     		   = 2;
public static final int TRN_AVG_TIME   			   = 3;

//-----------------------------------------------------
//  			EVENT DATA FIELDS
//-----------------------------------------------------

public static final int EVT_NAME         		   = 0;
public static final int EVT_STATUS      		   = 1;
public static final int EVT_START      			   = 2;
public static final int EVT_END          		   = 3;
public static final int EVT_RESULT               = 4;
public static final int EVT_MESSAGE              = 5;

//-----------------------------------------------------
//  			RULES DATA FIELDS
//-----------------------------------------------------

public static final int RUL_RULENAME             = 0; 	// Rule name
public static final int RUL_CLASSNAME            = 1; 	// Class name
public static final int RUL_HARDSTOP             = 2;	// Is it a hard stop rule?
public static final int RUL_ROUTECDE             = 3;	// Routing code
public static final int RUL_MESSTEXT             = 4;	// Message text
public static final int RUL_FORMTYPE             = 5;	// Form type
public static final int RUL_ORG                  = 6;	// Organization code
public static final int RUL_DATAENTRY            = 7;	// Data Entry code
public static final int RUL_CATEGORY             = 8;	// Rule Category
public static final int RUL_PARMS                = 9;	// Rule parms

//-----------------------------------------------------
//  			REMOTE IMAGE SERVER SECTION FIELDS
//-----------------------------------------------------

public static final int REMOTE_IMAGE_DNS 		 = 0;
public static final int REMOTE_IMAGE_PORT		 = 1;


}
