/*
 * Captures a fingerprint through a native NBioBSP library bound with JNA and keeps the captured
 * FIR as text for getLastFIRText. capture runs a fixed native sequence: Init yields a handle,
 * OpenDevice picks the device by auto-detection, Capture fills a FIR handle, and
 * GetTextFIRFromHandle exports it as text. FreeFIRHandle, CloseDevice and Terminate sit in nested
 * finally blocks, so resources are released in reverse order whether the capture succeeds or
 * throws. The private NBioBSP interface holds the native function signatures, the constant codes
 * and the JNA structure layouts that these calls pass.
 */
package wfr.util.biometry.fingerprint.nitgen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import unnamed.a;

import wfr.util.biometry.Driver;

public class Hamster extends Driver {
	
	/**
	 * Holds the text from the most recent capture and stays "" until one succeeds; it is written
	 * before CloseDevice runs, so a capture that fails only when closing still updates it.
	 */
	private String lastFIRText = "";
	private String lastFIRImage = "";

	/**
	 * Returns true or throws BiometricDriverError and never returns false; fir_security_level
	 * selects the capture purpose and timeout is handed to the native capture.
	 */
	@Override
	public boolean capture(final int fir_security_level, int timeout) throws BiometricDriverError {
		
		/* turn native memory faults into Java errors where supported */
		Native.setProtected(true);
		
		// Init writes the new library handle into pRef; its return code is not checked, and every
		// later call receives the handle read from pRef.
		IntByReference pRef = new IntByReference();
		NBioBSP.INSTANCE.NBioAPI_Init(pRef);
		int hNBioBSP = pRef.getValue();
		// A caller's 0 is replaced by -1 before reaching NBioAPI_Capture; any other value, for
		// example 5000, is passed through unchanged.
		if (timeout == 0) timeout = -1;

		// Three nested try blocks: the innermost finally frees the FIR handle, the middle one
		// closes the device, and the outer one terminates the library, in that order.
		try {
			int ret = 0;
			if ((ret = NBioBSP.INSTANCE.NBioAPI_OpenDevice(hNBioBSP, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT)) != NBioBSP.NBioAPIERROR_NONE) {
				// An open failure throws before the middle try is entered, so CloseDevice is
				// skipped but Terminate still runs.
				throw new BiometricDriverError(a.a(""));
			}
			try {
				// hGetFIR stays 0 if Capture throws, so the finally below then hands 0 to
				// FreeFIRHandle.
				int hGetFIR = 0;
				NBioBSP.NBioAPI_WINDOW_OPTION window_option = new NBioBSP.NBioAPI_WINDOW_OPTION();
				try {
					
					IntByReference _hGetFIR = new IntByReference();
					NBioBSP.NBioAPI_CALLBACK_INFO_0 cb = new NBioBSP.NBioAPI_CALLBACK_INFO_0();
					cb.UserCallBackParam = null;
					cb.CallBackType = 0;
					// Native code calls this during capture, and it stores the image buffer it
					// receives in this instance's lastFIRImage field.
					cb.CallBackFunction = new NBioBSP.NBioAPI_WINDOW_CALLBACK_0() {
						public int callback(NBioBSP.NBioAPI_WINDOW_CALLBACK_PARAM_0 callbackParam, Pointer userCallBackParam) {
							lastFIRImage = callbackParam.lpImageBuf;
							return 0;
						}
						
					};
					window_option.CaptureCallBackInfo = cb;
					
					// fir_security_level 1 captures for ENROLL, anything else for AUDIT
					short purpose = fir_security_level == 1 ? NBioBSP.NBioAPI_FIR_PURPOSE_ENROLL : NBioBSP.NBioAPI_FIR_PURPOSE_AUDIT;
				
					// sampleCnt fills the pRejectDetail slot of NBioAPI_Capture; its value is not
					// read afterwards.
					IntByReference sampleCnt = new IntByReference();
					if ((ret = NBioBSP.INSTANCE.NBioAPI_Capture(hNBioBSP, purpose, _hGetFIR, timeout, sampleCnt, window_option)) != NBioBSP.NBioAPIERROR_NONE) {
						// The message carries the native return code; a capture timeout, for
						// instance, reports 515, which is NBioAPIERROR_BASE_UI 0x200 (512) plus 3.
						throw new BiometricDriverError(a.a("").concat(String.valueOf(ret)).concat(a.a("")));
					}
					hGetFIR = _hGetFIR.getValue();
					
					// Export
					NBioBSP.NBioAPI_FIR_TEXTENCODE text = new NBioBSP.NBioAPI_FIR_TEXTENCODE();
					// false is passed as BinaryToText, and the return code is not checked, so
					// lastFIRText takes whatever TextFIR holds after the call.
					NBioBSP.INSTANCE.NBioAPI_GetTextFIRFromHandle(hNBioBSP, hGetFIR, text, false);
					lastFIRText = text.TextFIR;

				}
				finally {
					// Runs after both success and failure of the capture, releasing the FIR handle
					// while the device is still open.
					NBioBSP.INSTANCE.NBioAPI_FreeFIRHandle(hNBioBSP, hGetFIR);
				}
			}
			finally {
				// A close failure throws from this finally block, and by Java rules that exception
				// replaces any exception already leaving the capture step.
				if ((ret = NBioBSP.INSTANCE.NBioAPI_CloseDevice(hNBioBSP, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT)) != NBioBSP.NBioAPIERROR_NONE) {
					throw new BiometricDriverError(a.a(""));
				}
			}
		}
		finally {
			// Runs last in every case, even when opening or closing the device threw.
			NBioBSP.INSTANCE.NBioAPI_Terminate(hNBioBSP);
		}
		// Reached only when none of the native steps above raised an error.
		return true;
	}

	@Override
	public String getLastFIRImage() {
		return "";
	}

	@Override
	public String getLastFIRText() {
		return lastFIRText;
	}
	
	/**
	 * JNA binds each declared method to the native export with the same name and maps the nested
	 * Structure classes to the C structures those functions take.
	 */
	private interface NBioBSP extends Library {
		
		public final static int NBioAPI_MAX_DEVICE = 254;
		public final static int NBioAPI_DEVICE_NAME_FDP02 = 1;
		public final static int NBioAPI_DEVICE_NAME_FDU01 = 2;

		public final static short NBioAPI_DEVICE_ID_NONE = 0;
		public final static short NBioAPI_DEVICE_ID_FDP02_0 = 1;
		public final static short NBioAPI_DEVICE_ID_FDU01_0 = 2;
		public final static short NBioAPI_DEVICE_ID_OSU02_0 = 3;
		public final static short NBioAPI_DEVICE_ID_FDU11_0 = 4;
		public final static short NBioAPI_DEVICE_ID_FSC01_0 = 5;
		/**
		 * capture passes this same auto-detect ID to both OpenDevice and CloseDevice, so the
		 * device is closed with the ID that opened it.
		 */
		public final static short NBioAPI_DEVICE_ID_AUTO_DETECT = 255;

		public final static short NBioAPI_FIR_PURPOSE_VERIFY = 1;
		public final static short NBioAPI_FIR_PURPOSE_IDENTIFY = 2;
		public final static short NBioAPI_FIR_PURPOSE_ENROLL = 3;
		public final static short NBioAPI_FIR_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY = 4;
		public final static short NBioAPI_FIR_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY = 5;
		public final static short NBioAPI_FIR_PURPOSE_AUDIT = 6;
		public final static short NBioAPI_FIR_PURPOSE_UPDATE = 7;

		public final static int NBioAPI_FALSE = 0;
		public final static int NBioAPI_TRUE  = 1;

		/**
		 * Error codes are grouped by base: general at 0x000, device at 0x100, UI at 0x200 and
		 * NSearch at 0x300; for example, DEVICE_NOT_OPENED is 0x100 + 4 = 260.
		 */
		public final static int NBioAPIERROR_BASE_GENERAL         = 0x00000000;
		public final static int NBioAPIERROR_NONE                 = NBioAPIERROR_BASE_GENERAL+0;
		public final static int NBioAPIERROR_INVALID_HANDLE       = NBioAPIERROR_BASE_GENERAL+1;
		public final static int NBioAPIERROR_INVALID_POINTER      = NBioAPIERROR_BASE_GENERAL+2;	
		public final static int NBioAPIERROR_INVALID_TYPE         = NBioAPIERROR_BASE_GENERAL+3;	
		public final static int NBioAPIERROR_FUNCTION_FAIL        = NBioAPIERROR_BASE_GENERAL+4;
		public final static int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED= NBioAPIERROR_BASE_GENERAL+5;
		public final static int NBioAPIERROR_ALREADY_PROCESSED    = NBioAPIERROR_BASE_GENERAL+6;
		public final static int NBioAPIERROR_EXTRACTION_OPEN_FAIL = NBioAPIERROR_BASE_GENERAL+7;
		public final static int NBioAPIERROR_VERIFICATION_OPEN_FAIL= NBioAPIERROR_BASE_GENERAL+8;
		public final static int NBioAPIERROR_DATA_PROCESS_FAIL    = NBioAPIERROR_BASE_GENERAL+9;
		public final static int NBioAPIERROR_MUST_BE_PROCESSED_DATA= NBioAPIERROR_BASE_GENERAL+10;
		public final static int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL= NBioAPIERROR_BASE_GENERAL+11;
		public final static int NBioAPIERROR_ENCRYPTED_DATA_ERROR = NBioAPIERROR_BASE_GENERAL+12;


		//UI Categories
		public final static int NBioAPIERROR_BASE_UI             = 0x00000200;
		public final static int NBioAPIERROR_USER_CANCEL         = NBioAPIERROR_BASE_UI+1;
		public final static int NBioAPIERROR_USER_BACK           = NBioAPIERROR_BASE_UI+2;
		public final static int NBioAPIERROR_CAPTURE_TIMEOUT     = NBioAPIERROR_BASE_UI+3;


		//Device Categories
		public final static int NBioAPIERROR_BASE_DEVICE            = 0x00000100;
		public final static int NBioAPIERROR_DEVICE_OPEN_FAIL       = NBioAPIERROR_BASE_DEVICE+0;
		public final static int NBioAPIERROR_INVALID_DEVICE_ID      = NBioAPIERROR_BASE_DEVICE+1;
		public final static int NBioAPIERROR_WRONG_DEVICE_ID        = NBioAPIERROR_BASE_DEVICE+2;
		public final static int NBioAPIERROR_DEVICE_ALREADY_OPENED  = NBioAPIERROR_BASE_DEVICE+3;
		public final static int NBioAPIERROR_DEVICE_NOT_OPENED      = NBioAPIERROR_BASE_DEVICE+4;
		public final static int NBioAPIERROR_DEVICE_BRIGHTNESS      = NBioAPIERROR_BASE_DEVICE+5;
		public final static int NBioAPIERROR_DEVICE_CONTRAST        = NBioAPIERROR_BASE_DEVICE+6;
		public final static int NBioAPIERROR_DEVICE_GAIN            = NBioAPIERROR_BASE_DEVICE+7;


		//NSearch Categories
		public final static int NBioAPIERROR_BASE_NSEARCH              = 0x00000300;
		public final static int NBioAPIERROR_INIT_MAXCANDIDATE         = NBioAPIERROR_BASE_NSEARCH+1;
		public final static int NBioAPIERROR_NSEARCH_OPEN_FAIL         = NBioAPIERROR_BASE_NSEARCH+2;
		public final static int NBioAPIERROR_NSEARCH_INIT_FAIL         = NBioAPIERROR_BASE_NSEARCH+3;
		public final static int NBioAPIERROR_NSEARCH_MEM_OVERFLOW      = NBioAPIERROR_BASE_NSEARCH+4;
		public final static int NBioAPIERROR_NSEARCH_SAVE_DB           = NBioAPIERROR_BASE_NSEARCH+5;
		public final static int NBioAPIERROR_NSEARCH_LOAD_DB           = NBioAPIERROR_BASE_NSEARCH+6;
		public final static int NBioAPIERROR_NSEARCH_INVALD_TEMPLATE   = NBioAPIERROR_BASE_NSEARCH+7;
		public final static int NBioAPIERROR_NSEARCH_OVER_LIMIT        = NBioAPIERROR_BASE_NSEARCH+8;
		public final static int NBioAPIERROR_NSEARCH_IDENTIFY_FAIL     = NBioAPIERROR_BASE_NSEARCH+9;
		public final static int NBioAPIERROR_NSEARCH_LICENSE_LOAD      = NBioAPIERROR_BASE_NSEARCH+10;
		public final static int NBioAPIERROR_NSEARCH_LICENSE_KEY       = NBioAPIERROR_BASE_NSEARCH+11;
		public final static int NBioAPIERROR_NSEARCH_LICENSE_EXPIRED   = NBioAPIERROR_BASE_NSEARCH+12;
		public final static int NBioAPIERROR_NSEARCH_DUPLICATED_ID     = NBioAPIERROR_BASE_NSEARCH+13;


		//Enroll Quality Error Category
		public final static int NBioAPIERROR_INIT_MAXFINGER       = 100;
		public final static int NBioAPIERROR_INIT_SAMPLESPERFINGER= 101;
		public final static int NBioAPIERROR_INIT_ENROLLQUALITY   = 102;

		//Verify Quality Error Category
		public final static int NBioAPIERROR_INIT_VERIFYQUALITY   = 103;

		//Identify Quality Error Category
		public final static int NBioAPIERROR_INIT_IDENTIFYQUALITY = 104;

		//Security Level Error Category
		public final static int NBioAPIERROR_INIT_SECURITYLEVEL   = 105;




		/**
		 * The three base styles take values 0 to 2, while the flags below take single bits from
		 * 0x10000 upward, so no flag overlaps a base style.
		 */
		public final static short NBioAPI_WINDOW_STYLE_POPUP		= 0x0000;
		public final static short NBioAPI_WINDOW_STYLE_INVISIBLE	= 0x0001;
		public final static short NBioAPI_WINDOW_STYLE_CONTINUOUS = 0x0002;

		public final static int NBioAPI_WINDOW_STYLE_NO_FPIMG   = 0x00010000;
		public final static int NBioAPI_WINDOW_STYLE_NO_WELCOME	= 0x00040000;
		public final static int NBioAPI_WINDOW_STYLE_TOPMOST		 = 0x00020000;
		public final static int NBioAPI_WINDOW_STYLE_NO_TOPMOST = 0x00080000;
		
		public static class NBioAPI_IMAGE_DATA extends Structure {
			public int Length;
			public String Data;
		}
		
		public static class NBioAPI_AUDIT_DATA extends Structure {
			public byte FingerID;
			public int Length;
			
			public NBioAPI_IMAGE_DATA Image[] = new NBioAPI_IMAGE_DATA[1];
		}
		
		public static class NBioAPI_EXPORT_AUDIT_DATA extends Structure {
			public int Length;
			public byte FingerNum;
			public byte SamplesPerFinger;
			public int ImageWidth;
			public int ImageHeight;
			public int Reserved2;
			
			public NBioAPI_AUDIT_DATA AuditData[] = new NBioAPI_AUDIT_DATA[1];
		}
		
		
		public static class NBioAPI_WINDOW_CALLBACK_PARAM_1 extends Structure {
			public int dwResult;
			public Pointer lpReserved;
		}
		
		public interface NBioAPI_WINDOW_CALLBACK_1 extends StdCallLibrary.StdCallCallback {
			 short callback(NBioAPI_WINDOW_CALLBACK_PARAM_1 p1, Pointer p2);
		}

		/**
		 * The structure handed to the capture callback; lpImageBuf is mapped as a Java String, and
		 * capture reads only that field.
		 */
		public static class NBioAPI_WINDOW_CALLBACK_PARAM_0 extends Structure {
			public String lpImageBuf;
			public int dwQuality;
			public Pointer lpReserved;
		}
		
		public interface NBioAPI_WINDOW_CALLBACK_0 extends StdCallLibrary.StdCallCallback {
		     int callback(NBioAPI_WINDOW_CALLBACK_PARAM_0 callbackParam, Pointer userCallBackParam);
		}		
		
		public static class NBioAPI_CALLBACK_INFO_1 extends Structure {
			public int CallBackType;
			public NBioAPI_WINDOW_CALLBACK_1 CallBackFunction;
			public Pointer UserCallBackParam;
		}
		
		/**
		 * capture fills in this variant; the _1 variant types FinishCallBackInfo, which capture
		 * leaves unset.
		 */
		public static class NBioAPI_CALLBACK_INFO_0 extends Structure {
			public int CallBackType;
			public NBioAPI_WINDOW_CALLBACK_0 CallBackFunction;
			public Pointer UserCallBackParam;
		}
		
		public static class NBioAPI_WINDOW_OPTION_2 extends Structure {
			public char FPForeColor[] = new char [3];
			public char FPBackColor[] = new char [3];
			public char DisableFingerForEnroll[] = new char [10];
			public int Reserved1[] = new int [4];
			public Pointer Reserved2;
		}
		
		/**
		 * capture sets only CaptureCallBackInfo, so every other field keeps its Java default of 0
		 * or null when the structure is passed to NBioAPI_Capture.
		 */
		public static class NBioAPI_WINDOW_OPTION extends Structure {
			public int Length;
			public int WindowStyle;
			public int ParentWnd;
			public String CaptionMsg;
			public String  CancelMsg;
			public NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo;
			public NBioAPI_CALLBACK_INFO_1 FinishCallBackInfo;
			public int FingerWnd;
			public NBioAPI_WINDOW_OPTION_2 Option2;
		}
		
		/**
		 * Values for NBioAPI_INPUT_FIR.Form, which tells which member of InputFirUnion holds the
		 * FIR.
		 */
		public final static byte NBioAPI_FIR_FORM_HANDLE         = 2;
		public final static byte NBioAPI_FIR_FORM_TEXTENCODE     = 4;
		public final static byte NBioAPI_FIR_FORM_FULLFIR        = 3;
		
		public static class NBioAPI_INPUT_FIR extends Structure { 
			public byte Form;
			public IntByReference InputFir;
		}
		
		/**
		 * Union of three alternative FIR representations: a handle number, a raw pointer or the
		 * text form.
		 */
		public static class InputFirUnion extends Union {
			public Integer FIRinBSP;
			public Pointer FIR;
			public NBioAPI_FIR_TEXTENCODE TextFIR;
		}
		
		public static class NBioAPI_FIR_TEXTENCODE extends Structure { 
			public String TextFIR;
			public boolean IsWideChar;
		}
		
		public static class NBioAPI_FIR_PAYLOAD extends Structure {
			public int Length;
			public String Data;
		}
		
		/**
		 * Loaded once, when the interface is first used, with the library name chosen by platform;
		 * a load failure therefore first surfaces on the first NBioBSP call inside capture.
		 */
		NBioBSP INSTANCE = Native.loadLibrary(Platform.isWindows() ? a.a("") : a.a(""), NBioBSP.class);

		/**
		 * Init writes the handle through IntByReference, and every later function takes that
		 * handle by value as its first argument.
		 */
		int NBioAPI_Init(IntByReference phDeviceHandle);
		int NBioAPI_OpenDevice(int hDevice, short DeviceID);
		/**
		 * phCaptureFIR receives the new FIR handle, which capture must later release with
		 * NBioAPI_FreeFIRHandle.
		 */
		int NBioAPI_Capture(int hDevice, short Purpose, IntByReference phCaptureFIR,int Timeout, IntByReference pRejectDetail,NBioAPI_WINDOW_OPTION pWindowOption);
		int NBioAPI_GetTextFIRFromHandle(int hDevice, int hFIR, NBioAPI_FIR_TEXTENCODE pTextFIR, boolean BinaryToText);
		int NBioAPI_FreeFIRHandle(int hDevice, int hFIR);
		int NBioAPI_CloseDevice(int hDevice, short DeviceID);
		int NBioAPI_Terminate(int hDevice);
		int NBioAPI_Enroll(	int hDevice, IntByReference pStoredTemplate, IntByReference phNewTemplate, NBioAPI_FIR_PAYLOAD pPayload, int Timeout, IntByReference pRejectDetail, NBioAPI_WINDOW_OPTION pWindowOption);
		int NBioAPI_NBioBSPToImage(int hDevice, NBioAPI_INPUT_FIR pInputFIR, NBioAPI_EXPORT_AUDIT_DATA pExportAuditData);
	}
}
