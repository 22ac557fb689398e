package com.android.tmamcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.tmamcp.common.LicenseChecker;
import com.android.tmamcp.common.TMAMDefine;
import com.android.tmamcp.log.Log2;
import com.android.tmamcp.network.NetworkChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * TMAM 을 위한 Client 
 *
 */
public class TMAMCP implements TMAMDefine  {
	/**
	 * Indexed by type code minus 300, so the order must follow codes 300..308.
	 */
	static String[] protectNames = { "NONE", "ROOTING", "EMULATOR", 
			"HDMI", "USB", "WIFI", "PROCESS", "REMOTE", "SHORTKEY" };
	
	public static final int KOR = 0;
	public static final int ENG = 1;
	public static final int JPN = 2;

	private boolean initialized = false;
	private boolean timedOut;
	private boolean started = false;
	
	private boolean rootingEnabled = false;
	private RootCheck rootingProtect;
	
	private boolean emulatorEnabled = false;
	private EmulatorProtect emulatorProtect;
	
	private boolean usbEnabled = false;
	private UsbStateMonitor usbProtect;
	
	private boolean wifiEnabled = false;
	private NetworkMonitor wifiProtect;
	
	private boolean hdmiEnabled = false;
	private HdmiProtect hdmiProtect;
	
	private boolean processEnabled = false;
	private ProcessProtect processProtect;

	private boolean remoteEnabled = false;
	private RemoteProtect remoteProtect;
	
	private boolean captureEnabled = false;
	private ScreenCaptureWatcher captureProtect;
	
	/**
	 * paused means process and remote checks are stopped. A pause while the screen is off or the
	 * capture screen is in front leaves it false.
	 */
	private boolean paused = false;
	
	/* package */ boolean screenOff = false;
	private boolean capturing = false;
	
	private boolean eventLogEnabled = false;
	private EventUploader eventReporter;
	
	/**
	 * activeTypes holds the codes currently reported as detected. It is null before start and
	 * after finalProtect.
	 */
	private ProtectListener listener;
	/* package */ ArrayList<Integer> activeTypes;
	
	private Context context = null;
	private BroadcastReceiver screenReceiver = null;
	
	private String locale = "KO";
	private boolean logoEnabled = false;
	private String logoPath = null;
	
	/* package */ final int currentProtectType() {
      // Returns the lowest active code, or 300 when none is active. It sorts the list in place:
      // [305, 303] becomes [303, 305] and returns 303.
      int currentCode = 300;
      
      if (activeTypes != null && activeTypes.size() > 0) {
    		Collections.sort(activeTypes);
    		currentCode = activeTypes.get(0);
      }
      
      return currentCode;
	}
	
	/**
	 * 캡쳐 보호를 설정한다.
	 * true 이면 캡쳐 보호를 시작하고, false 이면 캡쳐 보호를 종료한다.
	 *
	 *
	 * @param protect 캡쳐 보호 여부
	 */
    public void SetProtectCapture(boolean protect)
    {
        setProtectCapture(protect);
    }

	protected final boolean isPaused() {
		return this.paused;
	}
	
	protected final boolean isCapturing() {
		return this.capturing;
	}
    
	/**
	 * 보호 도중 오류가 발생하면 결과값이 가장 낮은 code 를 확인하여
	 * 발생된 Message 를 Result Code 를 포함해서 broadcast intent 로 발생시킴
	 */
	public void checkProtect() {
		// Broadcasts "com.android.tmamcp" with int extra MESSAGE. The states are checked in order:
		// 0 not initialized, 1 not started, 2 timed out, 3 paused. Otherwise rooting, emulator and
		// process are rechecked, and the current type is broadcast.
		if (context == null) {
			Log2.error("100 : Context is null");
			return;
		}
		
		Intent broadcastIntent = new Intent( "com.android.tmamcp" );

		/* 초기화가 되지 않았을 경우 */
		if (initialized == false) {
			Log2.info("100 : Init Fail");
			
			broadcastIntent.putExtra( "MESSAGE", 0 );
			context.sendBroadcast( broadcastIntent );
			return;
		}
		
		/* 보호 시작을 하지 않은 경우 */
		if (started == false) {
			Log2.info("100 : Start Fail");
			
			broadcastIntent.putExtra( "MESSAGE", 1 );
			context.sendBroadcast( broadcastIntent );
			return;
		}
		
		/* 시간 만료 */
		if (timedOut) {
			String msg = "100 : Timeout";
			Log2.info(msg);
			
			broadcastIntent.putExtra( "MESSAGE", 2 );
			context.sendBroadcast(broadcastIntent);
			return;
		}
		
		/* Pause 일때, Resume() 함수 호출까지 보호 리스트 체크하지 않음 */
		if (this.paused) {
			Log2.info("100 : Pause");
			
			broadcastIntent.putExtra( "MESSAGE", 3 );
			context.sendBroadcast( broadcastIntent );
			return;
		}
		
		/* 루팅 */
		if (rootingEnabled == true && rootingProtect != null) {
			rootingProtect.start();
		}
		
		/* 에뮬레이터 */
		if (emulatorEnabled == true && emulatorProtect != null) {
			emulatorProtect.start();
		}
		
		/* 프로세스 */
		if (processEnabled == true && processProtect != null) {
			processProtect.checkProcess();
		}
		
		checkProtectType(currentProtectType());
	}	
	
	/**
	 * 결과값과 관련된 broadcast event 발생
	 * @param protectType The protect type
	 */
	public void checkProtectType(int protectType) {
		
		// MESSAGE is 3 when nothing is active, then 4 USB, 5 WIFI, 6 rooting, 7 emulator, 8
		// process, 9 HDMI, 10 remote, 11 capture. It is -1 when the type's module is off or no
		// longer detects. Codes outside 300..308 broadcast nothing. context must be set.
		Intent broadcastIntent = new Intent( "com.android.tmamcp" );
		
		int res = -1;
		
		switch (protectType) {
        case 300:
        	res = 3;
			break;
			
		case 301 :
			
			if (rootingEnabled == true && rootingProtect != null) {
				if (rootingProtect.isEnabled() == true) {
					res = 6;
				}
			}
			break;
			
		case 302 :
			
			if (emulatorEnabled == true && emulatorProtect != null) {
				if (emulatorProtect.isEnabled() == true) {
					res = 7;
				}
			}
			break;
			
		case 304 :
			if (usbEnabled == true && usbProtect != null) {
				if (usbProtect.isEnabled() == true) {
					res = 4;
				}
			}
			break;
			
		case 305 :
			
			if (wifiEnabled == true && wifiProtect != null) {
				if (wifiProtect.isEnabled() == true) {
					res = 5;
				}
			}
			break;
			
		case 303 :
			
			if (hdmiEnabled == true && hdmiProtect != null) {
				if (hdmiProtect.isEnabled() == true) {
					res = 9;
				}
			}
			break;
			
		case 306:
			
			if (processEnabled == true && processProtect != null) {
				// The process check runs again here, and only result 105 counts as a detection.
				int nRet = processProtect.checkProcess();
		        		              
				if (105 == nRet) {
					res = 8;
				}
			}
			break;
            
		case 307:
			
			if (remoteEnabled == true && remoteProtect != null) {
				if (remoteProtect.isEnabled() == true) {
					res = 10;
				}
			}
			break;
			
		case 308:
			
			if (captureEnabled == true && captureProtect != null) {
				if (captureProtect.isEnabled() == true) {
					res = 11;
				}
			}
			break;
			
		default:
			return;
		}
		
		broadcastIntent.putExtra( "MESSAGE", res );
		context.sendBroadcast( broadcastIntent );
	}
	
	
	/**
	 * Function Name : finalProtect()
	 * 
	 * 설      명  : 현재 보호 리스트의 쓰레드를 종료하고 초기화 한다.
	 * 
	 */
	public void finalProtect() {
		// Resets every flag and drops all modules. Each step is guarded, so this can run before
		// init or repeatedly. initProtect relies on that.
		initialized = false;
		started = false;
		
		rootingEnabled = false;
		emulatorEnabled = false;
		usbEnabled = false;
		wifiEnabled = false;
		hdmiEnabled = false;
		processEnabled = false;
		remoteEnabled = false;
		captureEnabled = false;
		timedOut = false;
		paused = false;
		screenOff = false;
		capturing = false;

		/* 생성된 보호 모듈을 정지한다. */
		if (this.usbProtect != null) {
			this.usbProtect.stop();
		}
		if (this.wifiProtect != null) {
			this.wifiProtect.stop();
		}
		if (this.hdmiProtect != null) {
			this.hdmiProtect.stop();
		}
		if (this.remoteProtect != null) {
			this.remoteProtect.stop();
		}
		if (this.processProtect != null) {
			this.processProtect.stop();
		}
		if (this.captureProtect != null) {
			this.captureProtect.stop();
		}
		/* 이벤트 로그 전송 정지 */
		if (this.eventReporter != null) {
			this.eventReporter.clear();
		}
		
		/* 각 쓰레드별 종료된 쓰레드를 참조하지 못하도록 모두 null 처리한다. */
		this.rootingProtect = null;
		this.emulatorProtect = null;
		this.usbProtect = null;
		this.wifiProtect = null;
		this.hdmiProtect = null;
		this.remoteProtect = null;
		this.processProtect = null;
		this.captureProtect = null;
		this.eventReporter = null;
		
		if (activeTypes != null) {
			for (int i = 0; i < activeTypes.size(); i++) {
				activeTypes.remove(i);
			}
		}
		activeTypes = null;
		listener = null;
		
		/* 폰의 스크린 변화 이벤트에 대한 리시버 해제 */
		if (context != null && screenReceiver != null) {
			// Unregistered from the same context it was registered on in start, before that
			// context is dropped.
			context.unregisterReceiver(screenReceiver);
		}
		screenReceiver = null;
		context = null;
	}
	
	/**
	 * 현재 상태에 대한 메세지 리턴
	 *
	 * @param res 상태 코드
	 * @return 상태에 대한 메세지, default: null
	 */
	public String getMessage(int res) {
		
		// Locale KO maps to index 0, JA to 2, anything else to 1. Codes 0..11 match the MESSAGE
		// values, and any other code returns null.
		Log2.info("getMessage : [" + res + "]");
		
		int idx = 0;
		
		if (locale.equalsIgnoreCase("KO"))
		{
			idx = 0;
		} else if (locale.equalsIgnoreCase("JA"))
		{
			idx = 2;
		} else
		{
			idx = 1;
		}

		if (res >= 0 && res <= 11) {
			return LOCALE_MESSAGE[idx][res];
		} else {
			return null;
		}
	}
	
    /**
     * 보호 초기화 함수.
     * @param context The context
     * @return 초기화 상태 , 0: 성공, 100: 잘못된 Context, 107: 시간 만료, 그 외: 라이선스 확인 결과
     */
	public int initProtect(Context context, String locale, 
			String appPath, 
			String userId, String adId, boolean logo) {
		
		// Always resets first, so a second init starts clean. A null context returns 100 after the
		// reset. Any locale other than JA, EN or KO becomes EN.
		int res = 0;
		
		Log2.info("Locale: [" + locale + "], logo: [" + logo + "]");

		finalProtect();
		
		if (context == null) {
			Log2.error("[ERR_INIT(100)] : Init Fail");
			return 100;
		}
		
		this.context = context;
		this.locale = locale;
		if (!locale.equalsIgnoreCase("JA") && 
			!locale.equalsIgnoreCase("EN") &&
			!locale.equalsIgnoreCase("KO")) {
			this.locale = "EN";
		}
        
		this.logoEnabled = logo;
		
        initialized = true;
        
        /* 시간 만료 체크 */
        timedOut = false;
        
        if (timedOut) {
        		String msg = "[ERR_TIMEOUT(107)] : Timeout Expired";
        		Log2.error(msg);
        		
        		res = 107;
        		return res;
        }
        
        // The license is checked and the uploader created only when both ids are given. The
        // license result is the return value.
        if (userId != null && adId != null) { 
        		eventReporter = new EventUploader();
        		res = LicenseChecker.check(context, userId, adId);
        } else {
        		eventReporter = null;
        }
        
        return res;
	}
	
	/**
	 * 
	 * @param context
	 * @return 초기화 결과 (0: 성공)
	 */
	public int initProtect(Context context) {
		return initProtect(context, false);
	}
	
	
	/**
	 * 
	 * @param context
	 * @param userId
	 * @param adId
	 * @return 초기화 결과 (0: 성공)
	 */
	public int initProtect(Context context, String userId, String adId) {
		return initProtect(context, false, userId, adId);				
	}
	
	/**
	 * userId, adId 는 사용하지 않는다.
	 * 
	 * @param context
	 * @param userId
	 * @param adId
	 * @param logo
	 * @return 초기화 결과 (0: 성공)
	 */
	public int initProtect(Context context, String userId, String adId, boolean logo) {
		
    	// Takes the first two characters of the default locale's string: "ko_KR" gives "KO". A
    	// locale string shorter than two characters throws StringIndexOutOfBoundsException.
    	String locale = Locale.getDefault().toString().substring(0, 2).toUpperCase();
		
		return initProtect(context, locale, null, null, null, logo);
	}
	
	/**
	 * 
	 * @param context
	 * @param logo
	 * @return 초기화 결과 (0: 성공)
	 */
	public int initProtect(Context context, boolean logo) {
		
    	String locale = Locale.getDefault().toString().substring(0, 2).toUpperCase();
		
		return initProtect(context, locale, null, null, null, logo);
	}	
	
	/**
	 * 
	 * @param context
	 * @param logo
	 * @param userId
	 * @param adId
	 * @return 초기화 결과 (0: 성공)
	 */
	public int initProtect(Context context, boolean logo, String userId, String adId) {
		
    	String locale = Locale.getDefault().toString().substring(0, 2).toUpperCase();
		
		return initProtect(context, locale, null, userId, adId, logo);
	}
	
	/**
	 * Network mode 확인 함수
	 * @return 100: Context 없음, 202 / 201: 해당 네트워크 상태 감지, 200: 둘 다 아님
	 */
	public int isNetworkMode() {
		
		// Airplane mode is checked first, so airplane mode together with a weak network returns
		// 202.
		if (context == null) {
			return 100;
		}

		NetworkChecker nc = new NetworkChecker(context);
		
		if (nc.isAirplaneMode()) {
			return 202;
		}
		
		if (nc.isWeakNetwork()) {
			return 201;
		}
		
		if (!nc.isWeakNetwork() && !nc.isAirplaneMode()) {
			return 200;
		}
		
		return 0;
	}
	
	/**
	 * 보호 일시 중지 함수
	 */
	public void pause() {
		// Capture protection, and with it process and remote, may keep running (see
		// setProtectCapture).
		setProtectCapture(false);
	}
	/**
	 * 보호 재 시작 함수
	 */
    public void resume() {
    		// setProtectCapture also calls checkProtect. This second call still broadcasts when
    		// that method returns early because init or start has not happened.
    		setProtectCapture(true);	
    		checkProtect();
    }
    /**
     * 보호 Log Data 생성 함수
     */
    public void setEventLog(int eventType, String eventTag, String event, String evtValue, 
    					String evtData, long startTime) {
    	// Events are dropped unless logging was enabled and an uploader exists. The uploader
    	// exists only when init got both ids.
    	if (eventLogEnabled == true && eventReporter != null) {
    		eventReporter.addEvent(eventType, eventTag, event, evtValue, evtData, startTime);
    	}
    }
    
	/**
	 * Logo 이미지 경로 설정
	 * @param path Logo 이미지 경로 
	 */
	public void setLogoImagePath(String path) {
		Log2.info("setLogoImagePath : [" + path + "]");
        
        // Setting a path also turns the logo on. It reaches the capture watcher only if set before
        // start.
        this.logoEnabled = true;
        this.logoPath = path;
	}
    
    /**
     * 각 보호 기능 설정 함수
     * @param command 보호 기능 고유값
     * @param bActive 보호 기능 설정 값 (true 일 때만 적용된다)
     * <pre>
     *  Command 값...
     *   ALL : 보호 기능 모두 설정
     *   PROCESS_CHECK_CAPTURE_KEY : 프로세스, 원격접속, 캡쳐 보호 설정
     *   CAPTURE_KEY : 캡쳐 보호 설정
     *   PROCESS_CHECK : 현재 실행되는 프로세스 체크 루틴 구동
     *   WIFI : 네트워크 와이파이 변화 감시 구동
     *   REMOTE_CHECK : 원격접속 탐지
     *   EMULATOR : 에뮬레이터 활성화 체크
     *   ROOTING : 루팅 활성화 체크
     *   USB : USB 연결 체크
     *   HDMI : HDMI 연결 체크
     *   WEBLOG : 이벤트 로그 전송
     * </pre>
     * @return 0 : success
     *         100 : 초기화 되지 않음
     *         107 : 시간 만료
     */
	public int setProtect(String command, boolean bActive) {
		
		// Only true has any effect: false returns 0 and disables nothing. start reads these flags,
		// so they must be set before start. An unknown command is ignored and returns 0.
		if (bActive) {
			if (initialized == false) {
				Log2.error("[ERR_INIT(100)]: Init Fail");
				return 100;
			}
			
			/* 시간 만료 체크 */
			if (timedOut) {
				String msg = "[ERR_TIMEOUT(107)]: Timeout Expired";
				Log2.error(msg);
				return 107;
			}
			
			Log2.debug("setProtect - CMD:[" + command + "], value:[" + bActive + "]");
			
			if (command.compareToIgnoreCase("ALL") == 0) {
				rootingEnabled = bActive;
				emulatorEnabled = bActive;
				usbEnabled = bActive;
				wifiEnabled = bActive;
				hdmiEnabled = bActive;
				processEnabled = bActive;
				remoteEnabled = bActive;
				captureEnabled = bActive;
				capturing = bActive;
				
				// ALL enables event logging only when an uploader exists. WEBLOG sets it either
				// way.
				if (eventReporter != null) {
					eventLogEnabled = bActive;
				} else {
					eventLogEnabled = false;
				}
			} else if (command.compareToIgnoreCase("EMULATOR") == 0) {
				emulatorEnabled = bActive;
			} else if (command.compareToIgnoreCase("ROOTING") == 0) {
				rootingEnabled = bActive;
			} else if (command.compareToIgnoreCase("USB") == 0) {
				usbEnabled = bActive;
			} else if (command.compareToIgnoreCase("PROCESS_CHECK_CAPTURE_KEY") == 0) {
				processEnabled = bActive;
				remoteEnabled = bActive;
				captureEnabled = bActive;
				capturing = bActive;
			} else if (command.compareToIgnoreCase("CAPTURE_KEY") == 0) {
				captureEnabled = bActive;
				capturing = bActive;
			} else if (command.compareToIgnoreCase("PROCESS_CHECK") == 0) {
				processEnabled = bActive;
			} else if (command.compareToIgnoreCase("REMOTE_CHECK") == 0) {
				remoteEnabled = bActive;
			} else if (command.compareToIgnoreCase("WIFI") == 0) {
				wifiEnabled = bActive;
			} else if (command.compareToIgnoreCase("HDMI") == 0) {
				hdmiEnabled = bActive;
			} else if (command.compareToIgnoreCase("WEBLOG") == 0) {
				eventLogEnabled = bActive;
			}
		}
		return 0;
		
	}
	
	/**
	 * PROCESS, 원격접속과 Capture 보호를 시작 및 정지
	 */
	public void setProtectCapture(boolean bStart) {
		// Does nothing before start, after init is reset, or after a timeout.
		if (!initialized || !started) return;
		/* 시간 만료 체크 */
		if (timedOut) return;
		
		if (bStart) {
			Log2.info("[RESUME]");
			if (captureEnabled == true && captureProtect != null) {
				captureProtect.start();
			}
			
			Log2.debug("== startThread ==");
			
			if (processEnabled == true && processProtect != null) { 
				processProtect.start();
			}
			
			if (remoteEnabled == true && remoteProtect != null) { 
				remoteProtect.start();
			}
			
			this.paused = false;
			this.capturing = true;
			checkProtect();
		} else {
			Log2.info("[PAUSE]");
			
			// The pause is cancelled while the capture screen is in front or the screen is off. In
			// that case capture, process and remote keep running.
			this.paused = true;
			
			if (captureEnabled == true && captureProtect != null) {
				if (captureProtect.isCaptureForeground() || screenOff) {
					this.paused = false;
				} else {
					captureProtect.stop();
				}
			}
			
			if (this.paused) {
				Log2.debug("== stopThread ==");
				
				if (processEnabled == true && processProtect != null) { 
					processProtect.stop(); 
				}
				
				if (remoteEnabled == true && remoteProtect != null) {
					remoteProtect.stop();
				}
			}
		}
	}
	
    /**
     * 보호 library시작 함수
     * @return 0 : success, 100 : 초기화 되지 않음, 109 : 이벤트 로그 확인 실패
     */
	public int start() {
		// Requires initProtect and uses the flags set by setProtect. It returns 109, before any
		// module starts and before started is set, when event logging is on and verification
		// fails.
		if (!initialized) {
			Log2.error("[ERR_INIT(100)] : Init Fail");
			return 100;
		}
		
		// The modules below report through this listener into this list, so both must exist before
		// the first module starts.
		activeTypes = new ArrayList<Integer>();
		
		listener = new ProtectListener(this);
		
		if (eventLogEnabled == true) {
            if (new LicenseChecker().verify(context, null) != 0) {
            	return 109;
            }
    		
    		if (eventReporter != null) {
    			eventReporter.setContext(context);
    		}
        } else {
        	if (eventReporter != null) {
        		eventReporter.clear();
        	}
        }
		
		if (rootingEnabled == true) {
			rootingProtect = new RootCheck(context, this, listener);
			rootingProtect.start();
		}
		
		if (emulatorEnabled == true) {
			emulatorProtect = new EmulatorProtect(context, this, listener);
			emulatorProtect.start();
		}
		
		if (usbEnabled == true) {
			usbProtect = new UsbStateMonitor(context, this, listener);
			usbProtect.start();
		}
		
		if (wifiEnabled == true) {
			wifiProtect = new NetworkMonitor(context, this, listener);
			wifiProtect.start();
		}
		
		if (hdmiEnabled == true) {
			hdmiProtect = new HdmiProtect(context, this, listener);
			hdmiProtect.start();
		}

		if (remoteEnabled == true) {
			remoteProtect = new RemoteProtect(context, this, listener);
			remoteProtect.start();
		}
		
		if (processEnabled == true) {
			processProtect = new ProcessProtect(context, this, listener);
			processProtect.start();
		}
		
		if (captureEnabled == true) {
			captureProtect = new ScreenCaptureWatcher(context, this, listener);
			// The placeholder is set before the watcher starts.
			captureProtect.setPlaceholder(logoPath, logoEnabled);
			captureProtect.start();
		}
		
	    // started must be true before checkProtect, or it broadcasts MESSAGE 1.
	    started = true;
		
	    checkProtect();
	    
	    /* 폰의 스크린 변화 이벤트를 확인하여 */
	    /* 스크린이 켜지거나 꺼졌을때에 이벤트를 발생시키는 리시버 설정 */
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		
		screenReceiver = new ScreenReceiver(this);
		// finalProtect unregisters this receiver.
		context.registerReceiver(screenReceiver, screenFilter);
	    
	    return 0;
	}	
}
