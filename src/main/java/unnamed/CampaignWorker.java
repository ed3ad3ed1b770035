/*
 * Runs a campaign client on a worker thread. run() dispatches on IASDK.c_4 to one of three paths:
 * a full start cycle (processCycle), offering display and reporting (sendPendingReports), or a
 * phone-number prompt (redeemCouponCode). Server replies are cut into tokens by one shared cursor
 * (tokenStart, nextSepIndex) and stored in the static responseFields and parsedFields arrays,
 * which the later steps and the report builders read. Requests use a raw socket when IASDK.b_3 is
 * 1 and HTTP otherwise. While IASDK.r_2 or IASDK.s_2 is set, reports are queued in the
 * IAOfflineReport record store and later sent as one '~'-joined batch. Persistent state lives in
 * RMS record stores, many of them in cur_ and next_ copies selected by IASDK.v_2.
 */
package unnamed;

import InnerActiveSDK.IASDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so values left by one run (tokenizer cursor, parsed fields, counters,
 * options) are still seen by the next instance; instance fields hold the socket and the per-run
 * texts.
 */
public final class CampaignWorker implements Runnable {
	/**
	 * Values written by saveMaxValues; they are copied from IASDK.f_3, h_2 and g_2 just before
	 * each save.
	 */
	private static int savedPe = 0;
	private static int savedLe = 0;
	private static int savedSc = 0;
	/**
	 * Filled by loadMaxValues from the record saveMaxValues wrote, in the same int order, and used
	 * for the pe/le/sc prefix of the queued counter reports.
	 */
	private static int reportPe = 0;
	private static int reportLe = 0;
	private static int reportSc = 0;
	/**
	 * Read by loadMaxValues; saveMaxValues always writes the current time, so this is the time of
	 * the last save.
	 */
	private static long lastReportTime;
	/**
	 * Written by saveUpdateStatus: the banner store for mode 2, the empty store otherwise. Each
	 * counts one handled stored offering or one skipped offering.
	 */
	private static int bannerCount = 0;
	private static int emptyCount = 0;
	/**
	 * Read back by loadBannerAndEmptyStatus; processCycle turns a positive count into one queued
	 * report and then zeroes it.
	 */
	private static int bannerUpdateCount = 0;
	private static int emptyUpdateCount = 0;
	/**
	 * The boolean saveMaxValues took from IASDK.r_2; the queued counter reports keep their s=
	 * field only while it is false.
	 */
	private static boolean sendFlag;
	/**
	 * Opened by socketRequest and reused by later calls until needsConnect asks for a new one;
	 * closed at the end of sendPendingReports when reports were not sent live.
	 */
	public SocketConnection socket;
	public DataOutputStream socketOut;
	public DataInputStream socketIn;
	public InputStreamReader socketReader;
	/**
	 * Set at the start of processCycle and sendOfflineReport so that the next socketRequest opens
	 * a new socket; cleared once that socket's input streams exist.
	 */
	private static boolean needsConnect;
	/**
	 * Set by parseBaseUrl. hostPort is the host with port 82 and serves as both the socket target
	 * and the Host header.
	 */
	private String host;
	private String hostPort;
	/**
	 * Derived by parseBaseUrl. baseUrl (first path segment) and pathPrefix (full start path) are
	 * used for socket requests; urlPrefix (start URL up to ClientStart) is used for HTTP requests.
	 */
	public static String baseUrl;
	public static String pathPrefix;
	public static String urlPrefix;
	/**
	 * Lets prepareOfferingState load the last offering once; cleared again when a mode 4 offering
	 * finishes.
	 */
	private static boolean offeringShown = false;
	/**
	 * Offering text stored under key 6. It is parsed at startup and reused by fetchOfferingMedia
	 * when no new offering is requested.
	 */
	private String startOfferingDetails = "";
	/**
	 * Offering text handled by sendPendingReports; an empty value means there is nothing to show.
	 */
	private String offeringDetails = "";
	private String campaignDetails = "";
	/**
	 * Campaign id sent as ca: "0" when none is known, otherwise field 0 of the last parsed
	 * offering.
	 */
	private String campaignId;
	private ImageLoader imageLoader = null;
	public static boolean imageLoaderStarted = false;
	/**
	 * Set when appendTextInput took a real entry; a queued offering report then triggers
	 * sendOfflineReport at once.
	 */
	private boolean inputUsed = false;
	/**
	 * One Vector per offering slot, each holding a single Vector of item fields whose element 0 is
	 * the item type as a string.
	 */
	private Vector[] offeringSlots;
	/**
	 * Parts of the offering report, joined with '-'. Index 0 holds the sequence count; later
	 * indexes hold item types, choices and entries. There are 30 slots.
	 */
	private String[] recordParts;
	/**
	 * Item ids read after field 7 of an offering. They are used to fetch and save media in order
	 * and to find the image for IASDK.u.
	 */
	private static String[] itemIds;
	private static int sequenceNo;
	/**
	 * Options of the last type 4 slot parsed; each option starts with a one-digit action.
	 */
	private static String[] offerOptions;
	private static Vector mediaParts;
	private static Vector loadedParts;
	public static boolean statusFlag;
	private static boolean campaignParsed;
	/**
	 * Cursor shared by nextToken and findSeparator for this class's parses. Every parse resets it,
	 * so two parses must not interleave.
	 */
	private static int nextSepIndex;
	private static int tokenStart;
	/**
	 * Campaign reply fields. Field 0 is sent as s, and -1 there ends the cycle. Field 1 is the
	 * client id, field 2 gates the input prompts, field 3 is the language id and field 4 the text
	 * version. Field 5 equal to "0" makes parseCampaignFields return false. Field 6 is checked by
	 * fetchOfferingMedia, and field 7 is the retry budget IASDK.a_5.
	 */
	public static String[] responseFields = new String[8];
	/**
	 * Offering fields. Field 0 is the campaign id, field 1 is sent as oi, and field 3 is a
	 * threshold compared with IASDK.f_3. Field 4 is a message, field 6 the slot count and field 7
	 * the item id count.
	 */
	public static String[] parsedFields = new String[8];
	private static boolean offeringDone = false;
	/**
	 * Text version from the stored campaign details and from the new reply; any difference
	 * triggers the language file download.
	 */
	private static String previousVersion;
	private static String currentVersion;
	private static String languageId;
	/**
	 * Last raw value read by getClientId, kept even when it is empty.
	 */
	public static String storedClientId;
	/**
	 * 0 after fetchOfferingMedia, 1 or 3 from prepareOfferingState, 2 in mode 4; item ids are
	 * parsed only when it is 0.
	 */
	private static int offeringDetailsNext;

	/**
	 * Clears IASDK.b_5 and loads texts and URLs before run() can use them.
	 */
	public CampaignWorker() {
		IASDK.b_5 = 0;
		initialize();
	}

	/**
	 * Stored texts take precedence. Without them the app properties are read, and if any of them
	 * is missing, the bundled Strings.txt defaults are applied and stored. When every property is
	 * present, loadedTexts stays null and saveLanguageTexts(null) stores nothing, so the next
	 * start reads the properties again. Any exception leaves whatever had been set so far.
	 */
	private void initialize() {
		try {
			String[] loadedTexts = loadLanguageTexts();
			if (loadedTexts == null) {
				IASDK.c = IASDK.a_8.getAppProperty("IA-X-errorInDisclaimerNotice");
				IASDK.C = IASDK.a_8.getAppProperty("IA-X-disclaimerTitle");
				IASDK.D = IASDK.a_8.getAppProperty("IA-X-disclaimerText");
				String strAppPropOk = IASDK.a_8.getAppProperty("IA-X-cmdOK");
				// A missing label property falls back to OK or EXIT.
				IASDK.a_16 = strAppPropOk != null ? new Command(strAppPropOk, Command.OK, 1) : new Command("OK", Command.OK, 1);
				String strAppPropExit = IASDK.a_8.getAppProperty("IA-X-cmdExit");
				IASDK.b_9 = strAppPropExit != null ? new Command(strAppPropExit, Command.EXIT, 1) : new Command("EXIT", Command.EXIT, 1);
				IASDK.c = IASDK.a_8.getAppProperty("IA-X-errorInDisclaimerNotice");
				IASDK.h = IASDK.a_8.getAppProperty("IA-X-offlineReportPageStr");
				IASDK.i = IASDK.a_8.getAppProperty("IA-X-getOfferingPageStr");
				IASDK.j = IASDK.a_8.getAppProperty("IA-X-mediaPageStr");
				IASDK.k = IASDK.a_8.getAppProperty("IA-X-updateStatusPageStr");
				IASDK.l = IASDK.a_8.getAppProperty("IA-X-languageFilePageStr");
				IASDK.m = IASDK.a_8.getAppProperty("IA-X-socketPort");
				String strAppPropURL = IASDK.a_8.getAppProperty("IA-X-firstURL");
				if (strAppPropURL == null || IASDK.c == null || IASDK.C == null || IASDK.D == null || strAppPropOk == null || strAppPropExit == null || IASDK.h == null || IASDK.i == null || IASDK.j == null || IASDK.k == null || IASDK.l == null || IASDK.m == null) {
					loadedTexts = loadDefaultStrings();
					applyTexts(loadedTexts);
				}
				// without the property the defaults' URL stands
				if (strAppPropURL != null) {
					parseBaseUrl(strAppPropURL);
				}
				saveLanguageTexts(loadedTexts);
			} else {
				applyTexts(loadedTexts);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Needs at least 42 entries (indexes 0 to 41), as written by saveLanguageTexts or read from
	 * Strings.txt or the language file; fewer entries throw ArrayIndexOutOfBoundsException. Every
	 * value passes through trimLine first.
	 */
	private void applyTexts(String[] p) {
		IASDK.b_2 = trimLine(p[0]);
		IASDK.c = trimLine(p[1]);
		IASDK.v = trimLine(p[2]);
		IASDK.C = trimLine(p[3]);
		IASDK.D = trimLine(p[4]);
		IASDK.E = trimLine(p[5]);
		IASDK.F = trimLine(p[6]);
		IASDK.G = trimLine(p[7]);
		IASDK.H = trimLine(p[8]);
		IASDK.I = trimLine(p[9]);
		IASDK.J = trimLine(p[10]);
		IASDK.K = trimLine(p[11]);
		IASDK.L = trimLine(p[12]);
		IASDK.a_16 = new Command(trimLine(p[13]), Command.OK, 1);
		IASDK.b_9 = new Command(trimLine(p[14]), Command.EXIT, 1);
		IASDK.c_6 = new Command(trimLine(p[15]), Command.OK, 1);
		IASDK.x = trimLine(p[16]);
		trimLine(p[17]);
		IASDK.y = trimLine(p[18]);
		IASDK.z = trimLine(p[19]);
		IASDK.a_15 = new String[2];
		IASDK.a_15[0] = trimLine(p[20]);
		IASDK.a_15[1] = trimLine(p[21]);
		IASDK.M = trimLine(p[22]);
		IASDK.N = trimLine(p[23]);
		// Entry 24 is the start URL, which resets host, hostPort and the three URL prefixes.
		parseBaseUrl(trimLine(p[24]));
		IASDK.d = trimLine(p[25]);
		IASDK.e = trimLine(p[26]);
		IASDK.a_6 = false;
		// The flag is set only when entry 26 contains the phrase; any other value leaves it false.
		if (IASDK.e.indexOf("right-to-left") != -1) {
			IASDK.a_6 = true;
		}
		// An empty or non-numeric entry 27 leaves IASDK.l_3 unchanged.
		String temp1 = trimLine(p[27]);
		if (!temp1.equals("")) {
			try {
				IASDK.l_3 = Integer.valueOf(temp1);
			} catch (Exception e) {
			}
		}
		IASDK.S = trimLine(p[28]);
		IASDK.O = trimLine(p[29]);
		IASDK.P = trimLine(p[30]);
		IASDK.Q = trimLine(p[31]);
		IASDK.R = trimLine(p[32]);
		// Entry 33 applies only while IASDK.b_3 is neither 0 nor 1, so a transport already chosen
		// is kept; a non-numeric entry sets 0.
		if (IASDK.b_3 == -1 || !(IASDK.b_3 == 0 || IASDK.b_3 == 1)) {
			String temp2 = trimLine(p[33]);
			if (!temp2.equals("")) {
				try {
					IASDK.b_3 = Integer.valueOf(temp2);
				} catch (Exception e) {
					IASDK.b_3 = 0;
				}
			}
		}
		IASDK.f = trimLine(p[34]);
		IASDK.g = trimLine(p[35]);
		// IASDK.b_4 is true exactly when entry 35 contains "inverted".
		IASDK.b_4 = false;
		if (IASDK.g.indexOf("inverted") != -1) {
			IASDK.b_4 = true;
		}
		IASDK.h = trimLine(p[36]);
		IASDK.i = trimLine(p[37]);
		IASDK.j = trimLine(p[38]);
		IASDK.k = trimLine(p[39]);
		IASDK.l = trimLine(p[40]);
		IASDK.m = trimLine(p[41]);
	}

	/**
	 * Drops any query string and keeps the result in IASDK.a_3, then skips the first seven
	 * characters as the scheme prefix. Example: for a seven-character prefix followed by
	 * H/A/B/ClientStart?x, a_3 ends at ClientStart and host is H, so hostPort is H:82. urlPrefix
	 * is a_3 without ClientStart, pathPrefix is /A/B/ClientStart and baseUrl is /A/. The URL must
	 * contain ClientStart and a slash after the host, or a substring call throws.
	 */
	private void parseBaseUrl(String url) {
		int qIdx = url.indexOf("?");
		IASDK.a_3 = url;
		if (qIdx >= 0) {
			IASDK.a_3 = url.substring(0, qIdx);
		}
		host = IASDK.a_3.substring(7);
		int slashIdx = host.indexOf("/");
		if (slashIdx != -1) {
			host = host.substring(0, slashIdx);
			hostPort = host + ":82";
		}
		int cs = IASDK.a_3.indexOf("ClientStart");
		urlPrefix = IASDK.a_3.substring(0, cs);
		pathPrefix = IASDK.a_3.substring(7).substring(slashIdx);
		String slashStr = pathPrefix.substring(1);
		slashStr = pathPrefix.substring(0, slashStr.indexOf("/") + 2);
		baseUrl = slashStr;
	}

	/**
	 * Returns "" for null or empty input. If a carriage return appears anywhere, the last
	 * character is dropped, so "OK\r" becomes "OK"; only one character is ever removed.
	 */
	private static String trimLine(String s) {
		if (s == null || s.equals("")) {
			return "";
		}
		if (s.indexOf("\r") != -1) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Start cycle for mode 1. It restores the status and the stored campaign, may prompt, and
	 * queues pending counters. It then contacts the server now or later according to the retry
	 * budget, updates texts, registers if needed and persists the result before handing over to
	 * sendPendingReports. Returns IASDK.b_5, which the failure paths set to 1.
	 */
	private byte processCycle() {
		try {
			// Forces a new socket for this cycle's first socketRequest.
			needsConnect = true;
			loadStatus();

			IASDK.w = getClientId();

			// "-1" is the value getClientId returns when nothing is stored.
			if (!IASDK.w.equals("-1")) {
				IASDK.h_3 = false;
				// With n_3 at 2 or more, the cur_/next_ set selected by IASDK.v_2 is switched
				// before any per-set value is read.
				if (IASDK.n_3 >= 2) {
					IASDK.v_2 = !IASDK.v_2;
					saveStatus();
				}
				// Key 5 is not set-prefixed, so the campaign details survive a switch of sets.
				campaignDetails = loadStateValue(5);
				if (campaignDetails == null || campaignDetails.equals("")) {
					IASDK.h_3 = true;
					IASDK.i_3 = false;
					IASDK.j_3 = false;
					IASDK.m_3 = 0;
					saveStatus();
					campaignId = "0";
				} else {
					campaignParsed = parseCampaignFields(campaignDetails);
					IASDK.h_3 = false;
					previousVersion = responseFields[4];
					// Field 7 becomes the retry budget IASDK.a_5 used by the checks below.
					IASDK.a_5 = Integer.parseInt(responseFields[7]);
					startOfferingDetails = loadStateValue(6);
					// Parsed with item ids so that itemIds matches the media saved for this
					// offering.
					parseOfferingResponse(startOfferingDetails, true, false);
					IASDK.i_3 = false;
					campaignId = "0";
					if (!startOfferingDetails.equals("")) {
						IASDK.i_3 = true;
						campaignId = parsedFields[0];
					}
				}
			} else {
				IASDK.i_3 = false;
				IASDK.j_3 = false;
				IASDK.m_3 = 0;
				saveStatus();
				campaignId = "0";
			}

			if (IASDK.c_2 == 1) {
				// The screen appears only when a live request is due: no stored campaign or
				// offering, a forced send, or the budget used up. After the wait call, b_5 equal
				// to 1 ends the cycle.
				if (IASDK.h_3 || !IASDK.i_3 || IASDK.t_2 || IASDK.a_5 - IASDK.m_3 - 1 <= 0) {
					IASDK.get_instance(); IASDK.g();
					IASDK.get_instance(); IASDK.a();

					IASDK.a(IASDK.a_10, -1L);

					if (IASDK.b_5 == 1) {
						return IASDK.b_5;
					}
				}
			} else {
				// Without c_2 equal to 1, g_3 is set, so the failure path later shows IASDK.c
				// instead of IASDK.b_2.
				IASDK.g_3 = true;
			}

			// Counts from earlier runs are loaded so they can be queued before any new request.
			// Example: reportPe 3, reportLe 2, reportSc 100 and lastReportTime 500 give
			// pe=3&le=2/sc=100/d=500, followed by /s=…/oi=1/n=4 for four banner updates.
			loadMaxValues();
			loadBannerAndEmptyStatus(2);
			loadBannerAndEmptyStatus(1);
			String reportString
				= "pe=" + reportPe + "&"
				+ "le=" + reportLe + "/"
				+ "sc=" + reportSc + "/"
				+ "d=" + lastReportTime;
			// The banner report carries record 1-2 and the empty one none; keepSession is the
			// inverse of the stored flag. Each count is zeroed and saved so it is not queued
			// twice.
			if (bannerUpdateCount > 0) {
				saveOfflineReport(reportString + "/s=" + responseFields[0] + "/oi=1/n=" + bannerUpdateCount, "1-2", false, !sendFlag);
				bannerUpdateCount = 0;
				saveUpdateStatus(2);
			}
			if (emptyUpdateCount > 0) {
				saveOfflineReport(reportString + "/s=" + responseFields[0] + "/oi=1/n=" + emptyUpdateCount, "", false, !sendFlag);
				emptyUpdateCount = 0;
				saveUpdateStatus(1);
			}

			// With a stored campaign and offering, requests are rationed. Example with a_5 = 3:
			// m_3 of 0 gives 3-0-1 = 2, so sendWithRetry defers the request and m_3 becomes 1. m_3
			// of 1 gives 1 and defers again; m_3 of 2 gives 0, so sendOnce contacts the server. A
			// set t_2 always sends.
			if (!IASDK.h_3 && IASDK.i_3) {
				String[] requestValues = { "ca", campaignId, "cn", IASDK.n, "w", IASDK.q, "h", IASDK.r, "v", "18972", "po", IASDK.s, "ci", IASDK.w };
				try {
					if (IASDK.t_2 || IASDK.a_5 - IASDK.m_3 - 1 <= 0) {
						sendOnce(requestValues);
					} else {
						sendWithRetry(requestValues, false);
					}
				} catch (Exception e) {
					IASDK.r_2 = true;
					if (!IASDK.t_2) {
						IASDK.m_3 = 0;
					}
					if (IASDK.l_3 - IASDK.m_3 <= 0) {
						return failWithMessage();
					}
					sendWithRetry(requestValues, true);
				}
			} else {
				// Without stored state, the campaign is requested directly over HTTP.
				sendAndRecord();
			}

			IASDK.w = responseFields[1];
			// Field 1 of the reply becomes the stored client id.
			saveClientId(IASDK.w);
			if (campaignParsed && Integer.parseInt(responseFields[0]) == -1) {
				IASDK.b_5 = 0;
				return IASDK.b_5;
			}
			languageId = responseFields[3];
			currentVersion = responseFields[4];
			// a new language file version is fetched when it differs from the stored one
			if (!currentVersion.equals(previousVersion)) {
				String[] langRequest = { "la", languageId, "sv", currentVersion, "po", IASDK.s };
				// The language file URL is the start URL up to ClientStart, plus IASDK.l and a
				// question mark; splitString cuts the reply into lines.
				int langBase = IASDK.a_3.indexOf("ClientStart");
				String langPath = IASDK.a_3.substring(0, langBase) + IASDK.l + "?";
				try {
					IASDK.get_instance();
					String[] lines = splitString(httpOpenReader(IASDK.a(langPath, langRequest, false), ""));
					// An error word in the reply, or lines that applyTexts cannot take, fall back
					// to Strings.txt; if even that fails, the cycle ends with 1.
					if (lines[0].equals("FileNotFound") || lines[0].equals("InvalidParameters")) {
						String[] defaults = loadDefaultStrings();
						applyTexts(defaults);
						saveLanguageTexts(defaults);
					} else {
						try {
							applyTexts(lines);
							saveLanguageTexts(lines);
						} catch (Exception textsEx) {
							String[] defaults = loadDefaultStrings();
							applyTexts(defaults);
							saveLanguageTexts(defaults);
						}
					}
				} catch (Exception langEx) {
					try {
						String[] defaults = loadDefaultStrings();
						applyTexts(defaults);
						saveLanguageTexts(defaults);
					} catch (Exception defEx) {
						IASDK.b_5 = 1;
						return IASDK.b_5;
					}
				}
			}
			// Registration runs when field 5 was "0". Age and gender come from the app properties,
			// from IASDK.p and e_3, or from a prompt.
			if (!campaignParsed) {
				String genderVal = "girl";
				int age = 0;
				String genderPref = IASDK.a_8.getAppProperty("IA-X-gender");
				String agePref = IASDK.a_8.getAppProperty("IA-X-age");
				// The properties are used only with a gender of boy or girl and a non-empty age.
				// An age outside 1 to 120, such as 0 from a non-number or 150, leads to the
				// prompt.
				if (agePref != null && genderPref != null && !agePref.equals("") && !genderPref.equals("") && (genderPref.equals("boy") || genderPref.equals("girl"))) {
					try {
						try {
							age = Integer.parseInt(agePref);
						} catch (Exception invalidAge) {
							age = 0;
						}
						genderVal = (genderPref.equals("girl") || genderPref.equals("boy")) ? genderPref : "";
						if (1 > age || age > 120) {
							agePref = "";
							int selection = -1;
							// Repeats until the entered text parses to an age from 1 to 120 and an
							// entry is selected; selection 0 means boy, any other index girl.
							while (agePref.equals("") || selection == -1 || 1 > age || age > 120) {
								IASDK.get_instance(); IASDK.h();
								IASDK.get_instance(); IASDK.a();

								IASDK.a(IASDK.a_10, -1L);
								agePref = IASDK.c_7.getString();
								try {
									age = Integer.parseInt(agePref);
								} catch (Exception invalidAge) {
								}
								selection = IASDK.a_18.getSelectedIndex();
							}
							genderVal = "girl";
							if (selection == 0) {
								genderVal = "boy";
							}
						}
					} catch (Exception demoException) {
					}
				} else if (IASDK.e_3 == -1 || IASDK.p == null || IASDK.p.equals("")) {
					// With e_3 at -1 or an empty IASDK.p, the same prompt loop is used.
					agePref = "";
					int selection = -1;
					while (agePref.equals("") || selection == -1 || 1 > age || age > 120) {
						IASDK.get_instance(); IASDK.h();
						IASDK.get_instance(); IASDK.a();

						IASDK.a(IASDK.a_10, -1L);
						agePref = IASDK.c_7.getString();
						try {
							age = Integer.parseInt(agePref);
						} catch (Exception invalidAge) {
						}
						selection = IASDK.a_18.getSelectedIndex();
					}
					genderVal = "girl";
					if (selection == 0) {
						genderVal = "boy";
					}
				} else {
					genderVal = IASDK.p;
					agePref = String.valueOf(IASDK.e_3);
				}
				String nickName = IASDK.a_8.getAppProperty("IA-X-nickName");
				if (nickName == null || nickName.equals("")) {
					// An empty or missing nickname property is sent as a.
					nickName = "a";
				}
				String[] regForm = { "ca", "0", "w", IASDK.q, "h", IASDK.r, "v", "18972", "cn", IASDK.n, "ni", nickName, "a", agePref, "g", genderVal, "s", responseFields[0], "po", IASDK.s, "ci", IASDK.w };
				// b_3 equal to 1 sends over the socket with pathPrefix; otherwise HTTP goes to the
				// full start URL.
				if (IASDK.b_3 == 1) {
					IASDK.get_instance();
					byte[] campaignBytes = socketRequest(IASDK.a(pathPrefix, regForm, false), "");
					if (campaignBytes != null) {
						campaignDetails = new String(campaignBytes, "UTF-8");
					}
				} else {
					IASDK.get_instance();
					campaignDetails = httpRequestText(IASDK.a(IASDK.a_3, regForm, false));
				}
				campaignParsed = parseCampaignFields(campaignDetails);
				if (campaignParsed) {
					IASDK.l_2 = false;
					IASDK.get_instance().a((byte) 3);
				}
				IASDK.w = responseFields[1];
			}
			// A registration reply with field 0 of -1 ends the cycle with 0 before anything is
			// stored.
			if (campaignParsed && Integer.parseInt(responseFields[0]) == -1) {
				IASDK.b_5 = 0;
				return IASDK.b_5;
			}
			// Campaign details and client id are saved only after a live exchange; deferred cycles
			// keep the old values.
			if (!IASDK.r_2) {
				saveStateValue(IASDK.v_2, campaignDetails, 5);
				saveClientId(IASDK.w);
			}
			IASDK.b_5 = sendPendingReports();
			return IASDK.b_5;
		} catch (Throwable t) {
			// Any throwable shows IASDK.c for 4000 ms and returns 1 when g_3 is set; otherwise it
			// shows IASDK.b_2 and returns b_5 unchanged.
			if (IASDK.g_3) {
				IASDK.get_instance(); IASDK.a(IASDK.c);
				IASDK.get_instance(); IASDK.a();
				IASDK.get_instance(); IASDK.e();
				IASDK.a(IASDK.a_10, 4000L);
				IASDK.b_5 = 1;
				return IASDK.b_5;
			}
			IASDK.get_instance(); IASDK.a(IASDK.b_2);
			IASDK.get_instance(); IASDK.a();
			IASDK.get_instance(); IASDK.e();
			IASDK.a(IASDK.a_10, 4000L);
			return IASDK.b_5;
		}
	}

	/**
	 * Shows IASDK.d for 4000 ms and returns 1; used when the retry limit IASDK.l_3 is used up.
	 */
	private static byte failWithMessage() {
		IASDK.get_instance(); IASDK.a(IASDK.d);
		IASDK.get_instance(); IASDK.a();
		IASDK.get_instance(); IASDK.e();
		IASDK.a(IASDK.a_10, 4000L);
		IASDK.b_5 = 1;
		return IASDK.b_5;
	}

	/**
	 * Sends eci from IASDK.o rather than ci. It clears r_2 and sets previousVersion to -1, so the
	 * language file is always fetched afterwards.
	 */
	private void sendAndRecord() throws Exception {
		String[] mainRequestValues = { "ca", campaignId, "cn", IASDK.n, "w", IASDK.q, "h", IASDK.r, "v", "18972", "po", IASDK.s, "eci", IASDK.o };
		IASDK.get_instance();
		campaignDetails = httpRequestText(IASDK.a(IASDK.a_3, mainRequestValues, false));
		campaignParsed = parseCampaignFields(campaignDetails);
		IASDK.r_2 = false;
		previousVersion = "-1";
	}

	/**
	 * Sends nothing: the request URL is built and kept for later. The first kept request becomes
	 * the start record; later ones add only a timestamp entry when the queue already has entries,
	 * which loadOfflineReport expands with the start record's prefix. m_3 counts these deferred
	 * cycles and is saved with the status.
	 */
	private void sendWithRetry(String[] requestValues, boolean force) {
		IASDK.r_2 = true;
		IASDK.t_2 = force;
		IASDK.m_3++;
		IASDK.k_3 = true;
		saveStatus();
		String savedStartRecord = loadStartReport();
		String transportType = "ClientStart";
		IASDK.get_instance();
		String resolvedUrl = IASDK.a(transportType, requestValues, false);
		if (!savedStartRecord.equals("")) {
			saveOfflineReport(resolvedUrl, "", true, false);
		} else {
			saveStartReport(resolvedUrl);
		}
	}

	/**
	 * Live campaign request; exceptions reach processCycle's catch. A null socket reply leaves the
	 * previous campaignDetails, which is then parsed again.
	 */
	private void sendOnce(String[] requestValues) throws Exception, UnsupportedEncodingException {
		if (IASDK.b_3 == 1) {
			IASDK.get_instance();
			byte[] campaignBytes = socketRequest(IASDK.a(pathPrefix, requestValues, false), "");
			if (campaignBytes != null) {
				campaignDetails = new String(campaignBytes, "UTF-8");
			}
		} else {
			IASDK.get_instance();
			campaignDetails = httpRequestText(IASDK.a(IASDK.a_3, requestValues, false));
		}
		campaignParsed = parseCampaignFields(campaignDetails);
		IASDK.r_2 = false;
		IASDK.l_2 = false;
		IASDK.get_instance().a((byte) 3);
	}

	/**
	 * Second half of a cycle, also run on its own for modes 3 and 4. It flushes the queue when
	 * possible, picks the offering text for the mode, shows the slots and reports the user's
	 * choices live or to the queue. Returns b_5; an exception shows an error only in mode 1.
	 */
	private byte sendPendingReports() {
		try {
			// The queue is flushed only in mode 1 while r_2 is clear; the batch is POSTed as the
			// body to the IASDK.h page, together with the current time and client id.
			if (!IASDK.r_2 && IASDK.c_4 == 1) {
				String startRecord = loadStartReport();
				String offlineRecord = loadOfflineReport(startRecord);
				if (offlineRecord != null && !offlineRecord.equals("")) {
					String[] offerRequestValues = { "d", Long.toString(System.currentTimeMillis()), "ci", IASDK.w };
					if (IASDK.c_4 == 1) {
						try {
							byte[] offerBytes;
							if (IASDK.b_3 == 1) {
								IASDK.get_instance();
								offerBytes = socketRequest(IASDK.a(baseUrl + IASDK.h, offerRequestValues, false), offlineRecord);
							} else {
								IASDK.get_instance();
								offerBytes = httpRequest(IASDK.a(urlPrefix + IASDK.h, offerRequestValues, false), offlineRecord);
							}
							// Budget bookkeeping after a flush. While the budget lasts, m_3 grows,
							// unless k_3 shows that sendWithRetry already counted this cycle;
							// otherwise m_3 and t_2 are reset.
							if (!IASDK.t_2 && IASDK.a_5 - IASDK.m_3 - 1 > 0) {
								IASDK.t_2 = false;
								if (!IASDK.k_3) {
									IASDK.m_3++;
								}
								saveStatus();
							} else if (IASDK.m_3 != 0 || IASDK.t_2) {
								IASDK.m_3 = 0;
								IASDK.t_2 = false;
								saveStatus();
							}

							// The queue and counter stores are cleared only when the reply
							// contains offlineReportOK; any other reply keeps them for the next
							// try.
							if (offerBytes != null && new String(offerBytes).indexOf("offlineReportOK") != -1) {
								clearOfflineRecords();
							}
							IASDK.s_2 = false;
						} catch (Exception e) {
							// A failed flush sets s_2 and forces the next cycle to send through
							// t_2, with m_3 restarting at 1 unless it was already forcing.
							needsConnect = false;
							IASDK.s_2 = true;
							if (!IASDK.t_2) {
								IASDK.m_3 = 0;
							}
							IASDK.t_2 = true;
							IASDK.m_3++;
							saveStatus();
						}
					} else {
						byte[] offerBytes;
						if (IASDK.b_3 == 1) {
							IASDK.get_instance();
							offerBytes = socketRequest(IASDK.a(baseUrl + IASDK.h, offerRequestValues, false), offlineRecord);
						} else {
							IASDK.get_instance();
							offerBytes = httpRequest(IASDK.a(urlPrefix + IASDK.h, offerRequestValues, false), offlineRecord);
						}
						IASDK.s_2 = false;
						if (offerBytes != null && new String(offerBytes).indexOf("offlineReportOK") != -1) {
							clearOfflineRecords();
						}
					}
				}
			} else {
				needsConnect = false;
			}
			// The mode selects the offering: 1 fetched or reused, 3 the stored first or last
			// offering, 4 the offering under key 8.
			switch (IASDK.c_4) {
			case 1:
				fetchOfferingMedia();
				break;
			case 3:
				prepareOfferingState();
				break;
			case 4:
				IASDK.s_2 = true;
				IASDK.a_7 = Display.getDisplay(IASDK.a_8).getCurrent();
				offeringDetails = loadStateValue(8);
				offeringDetailsNext = 2;
				break;
			default:
				break;
			}

			// Item ids are parsed only for an offering fetched in mode 1. Empty text or text
			// containing NoMoreOfferings goes to the final else branches.
			if (parseOfferingResponse(offeringDetails, offeringDetailsNext == 0, false)) {
				// The offering is kept under key 6 after a live flush when there was no stored
				// campaign or offering, or when u_2 is false.
				if (IASDK.c_4 == 1 && !IASDK.r_2 && !IASDK.s_2 && (IASDK.h_3 || !IASDK.i_3 || !IASDK.u_2)) {
					saveStateValue(IASDK.v_2, offeringDetails, 6);
				}

				campaignId = parsedFields[0];

				// ImageLoader runs on its own thread; imageLoaderStarted keeps later branches from
				// starting a second one.
				if (IASDK.c_4 == 1 && !IASDK.r_2 && !IASDK.s_2) {
					imageLoader = new ImageLoader();
					new Thread(imageLoader).start();
					imageLoaderStarted = true;
				}
				// A field 4 message is shown for 2500 ms only when reports are queued. Without a
				// message, the k() screen appears when there was no stored state.
				if (IASDK.c_4 == 1 && !parsedFields[4].equals("") && (IASDK.h_3 || IASDK.r_2 || IASDK.s_2)) {
					if (IASDK.r_2 || IASDK.s_2) {
						IASDK.get_instance(); IASDK.a(IASDK.v, parsedFields[4]);
						IASDK.get_instance(); IASDK.a();

						IASDK.a(IASDK.a_10, 2500L);
						IASDK.get_instance(); IASDK.e();
					}
				} else if (IASDK.c_4 == 1 && (IASDK.h_3 || !IASDK.i_3)) {
					IASDK.get_instance(); IASDK.k();
					IASDK.get_instance(); IASDK.a();

					IASDK.a(IASDK.a_10, 2500L);
				}
				IASDK.get_instance(); IASDK.l();
				// Media for each item id is fetched in order and saved as one separator-joined
				// record in the current set. An empty id list saves nothing, which also keeps
				// saveImages from sizing a negative array.
				if (IASDK.c_4 == 1 && (IASDK.h_3 || !IASDK.i_3)) {
					Vector mediaBytes = new Vector();
					for (int itemIndex = 0; itemIndex < itemIds.length; itemIndex++) {
						String[] mediaRequestValues = { "cn", IASDK.n, "ca", parsedFields[0], "in", itemIds[itemIndex], "w", IASDK.q, "h", IASDK.r };
						byte[] mediaBytesTmp;
						if (IASDK.b_3 == 1) {
							IASDK.get_instance();
							mediaBytesTmp = socketRequest(IASDK.a(baseUrl + IASDK.j, mediaRequestValues, false), "");
						} else {
							IASDK.get_instance();
							mediaBytesTmp = httpRequest(IASDK.a(urlPrefix + IASDK.j, mediaRequestValues, false), "");
						}
						mediaBytes.insertElementAt(mediaBytesTmp, itemIndex);
					}
					if (itemIds.length != 0) {
						saveImages(mediaBytes, IASDK.v_2);
					}
				}
				if (!IASDK.m_2 && !IASDK.r_2 && !IASDK.s_2) {
					IASDK.a(IASDK.a_10, -1L);
				}
				// Taken only in mode 3 with IASDK.f_3 below field 3, or in a mode other than 1, 3
				// and 4. Example: with field 3 at 10, f_3 of 4 sends an empty report, while f_3 of
				// 12 goes on to show the slots.
				if (IASDK.c_4 != 1 && (IASDK.c_4 != 3 || IASDK.f_3 < Integer.parseInt(parsedFields[3])) && IASDK.c_4 != 4) {
					if (IASDK.c_4 == 3 && IASDK.f_3 < Integer.parseInt(parsedFields[3])) {
						String[] reportParams = buildReportParams(String.valueOf(System.currentTimeMillis()));
						if (!IASDK.r_2 && !IASDK.s_2) {
							try {
								if (IASDK.b_3 == 1) {
									IASDK.get_instance();
									socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), "");
								} else {
									IASDK.get_instance();
									httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), "");
								}
							} catch (Exception e) {
								IASDK.get_instance();
								saveOfflineReport(IASDK.a("", reportParams, true), "", false, true);
							}
						}
						// The counters are saved so a later processCycle can queue them;
						// emptyCount grows by one per skipped offering.
						savedPe = IASDK.f_3;
						savedLe = IASDK.h_2;
						savedSc = IASDK.g_2;
						saveMaxValues();
						emptyCount++;
						saveUpdateStatus(1);
					} else {
						// Other modes report record 1-5: live when connected, otherwise queued
						// with s= dropped for r_2 or kept for s_2.
						String[] reportParams = buildReportParams(String.valueOf(System.currentTimeMillis()));
						if (!IASDK.r_2 && !IASDK.s_2) {
							try {
								if (IASDK.b_3 == 1) {
									IASDK.get_instance();
									socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), "1-5");
								} else {
									IASDK.get_instance();
									httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), "1-5");
								}
							} catch (Exception e) {
								IASDK.get_instance();
								saveOfflineReport(IASDK.a("", reportParams, true), "1-5", false, true);
							}
						} else if (IASDK.r_2) {
							IASDK.get_instance();
							saveOfflineReport(IASDK.a("", reportParams, true), "1-5", false, false);
						} else {
							IASDK.get_instance();
							saveOfflineReport(IASDK.a("", reportParams, true), "1-5", false, true);
						}
					}
				} else {
					// Mode 4 prefixes the record with parts 1 and 5, so its first slot writes at
					// index 2. Example for mode 4 with one type 1 slot: the parts become 2, 5 and
					// 1, giving record 2-5-1. In mode 1 or 3 the same slot gives 1-1.
					int slotCount = Integer.parseInt(parsedFields[6]);
					if (slotCount > 0) {
						recordParts = new String[30];
						for (int i = 0; i < recordParts.length; i++) {
							recordParts[i] = "";
						}
						sequenceNo = 0;
						if (IASDK.c_4 == 4) {
							recordParts[0] = String.valueOf(sequenceNo + 1);
							sequenceNo++;
							recordParts[sequenceNo] = String.valueOf(5);
						}
					}
					int slotIndex = 0;
					int partIndex = 1;
					while (slotIndex < slotCount) {
						if (slotIndex == 0 && IASDK.c_4 == 4) {
							partIndex++;
						}
						Vector itemFields = (Vector) offeringSlots[slotIndex].elementAt(0);
						// Type 1 goes to processImageItem, type 2 to processVideoItem and type 4
						// shows the options; other types only advance both indexes.
						switch (Integer.valueOf((String) itemFields.elementAt(0)).intValue()) {
						case 1:
							processImageItem(slotIndex, partIndex, itemFields);
							break;
						case 2:
							processVideoItem(slotIndex, partIndex, itemFields);
							break;
						case 4: {
							IASDK.e_2 = true;
							IASDK.f_2 = true;
							if (IASDK.c_4 == 3 && !imageLoaderStarted && !IASDK.r_2 && !IASDK.s_2) {
								imageLoader = new ImageLoader();
								new Thread(imageLoader).start();
								imageLoaderStarted = true;
							}
							// each option is "<action digit><label>[http...target]"
							String[] optionTargets = new String[offerOptions.length];
							String[] optionLabels = new String[offerOptions.length];
							for (int i = 0; i < offerOptions.length; i++) {
								// Example: option 2Callhttp12345 gives label Call and target
								// http12345, while option 1Enter gives label Enter and an empty
								// target.
								int targetStart = offerOptions[i].indexOf("http");
								if (targetStart == -1) {
									optionLabels[i] = offerOptions[i].substring(1);
									optionTargets[i] = "";
								} else {
									optionLabels[i] = offerOptions[i].substring(1, targetStart);
									optionTargets[i] = new String(offerOptions[i].substring(targetStart));
								}
							}
							IASDK.get_instance();
							IASDK.a((String) itemFields.elementAt(2), (String) itemFields.elementAt(3), optionLabels);
							IASDK.get_instance(); IASDK.a();
							IASDK.a(IASDK.a_10, -1L);
							// The first character of the selected option is its action digit. The
							// record gets part 4 and then the 1-based choice.
							byte action = Byte.parseByte(offerOptions[IASDK.a_18.getSelectedIndex()].substring(0, 1));
							sequenceNo++;
							recordParts[0] = String.valueOf(sequenceNo);
							recordParts[partIndex] = String.valueOf(4);
							partIndex++;
							recordParts[partIndex] = String.valueOf(IASDK.a_18.getSelectedIndex() + 1);
							// Action 1 appends a value from appendNumberInput and action 7 one
							// from appendTextInput; actions 6 and 2 report at once and end with
							// platformRequest.
							if (action != 6 && action != 2) {
								if (action == 1) {
									partIndex = appendNumberInput(partIndex);
								} else if (action == 7) {
									partIndex = appendTextInput(partIndex);
								}
							} else {
								IASDK.j_3 = true;
								// Parts 0 to partIndex inclusive are joined with '-'; for example,
								// sequence 1, type 4 and choice 2 give 1-4-2.
								StringBuffer offerRecord = new StringBuffer();
								offerRecord.append(String.valueOf(recordParts[0]));
								for (int i = 1; i <= partIndex; i++) {
									offerRecord.append('-').append(String.valueOf(recordParts[i]));
								}
								if (IASDK.c_4 == 3) {
									IASDK.c_3 = false;
								}
								if (IASDK.c_4 == 4) {
									IASDK.c_3 = true;
									offeringShown = false;
								}
								IASDK.get_instance(); IASDK.k();
								IASDK.get_instance(); IASDK.a();
								IASDK.a(IASDK.a_10, 1000L);
								String now = String.valueOf(System.currentTimeMillis());
								// reportPath repeats the report fields as a slash path; only the
								// action 6 link below uses it.
								String reportPath = "cn=" + IASDK.n + "/ca=" + parsedFields[0] + "/oi=" + parsedFields[1] + "/v=" + "18972"
									+ "/pe=" + IASDK.f_3 + "/sc=" + IASDK.g_2 + "/le=" + IASDK.h_2 + "/w=" + IASDK.q
									+ "/h=" + IASDK.r + "/d=" + now + "/ci=" + IASDK.w;
								if (!IASDK.r_2) {
									reportPath = reportPath + "/s=" + responseFields[0];
								}
								if (IASDK.c_4 == 4 && IASDK.t != null && !IASDK.t.equals("")) {
									reportPath = reportPath + "/ni=" + IASDK.t;
								}
								String[] reportParams = buildReportParams(now);
								// Sent live when connected. Queued copies keep s= when s_2 is set
								// and drop it when r_2 is set; mode 3 never queues here.
								if (!IASDK.r_2 && !IASDK.s_2) {
									if (IASDK.b_3 == 1) {
										IASDK.get_instance();
										socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), new String(offerRecord));
									} else {
										IASDK.get_instance();
										httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), new String(offerRecord));
									}
								} else if (IASDK.s_2 && IASDK.c_4 != 3) {
									IASDK.get_instance();
									saveOfflineReport(IASDK.a("", reportParams, true), new String(offerRecord), false, true);
								} else if (IASDK.r_2 && IASDK.c_4 != 3) {
									IASDK.get_instance();
									saveOfflineReport(IASDK.a("", reportParams, true), new String(offerRecord), false, false);
								}
								recordParts = null;
								try {
									IASDK.get_instance().b();
									boolean handled = true;
									if (!IASDK.m_2 && !IASDK.r_2 && !IASDK.s_2) {
										IASDK.a(IASDK.a_10, -1L);
									}
									if (action == 6) {
										// Action 6 opens the report page on host with the record
										// appended as ed. Action 2 dials the target minus its
										// first four characters, so http12345 becomes tel:12345.
										String link = "http://" + host + baseUrl + IASDK.k + "/" + reportPath + "/ed=" + offerRecord;
										handled = IASDK.a_8.platformRequest(link);
									}
									if (action == 2) {
										String phone = new String(optionTargets[IASDK.a_18.getSelectedIndex()].substring(4));
										handled = IASDK.a_8.platformRequest("tel:" + phone);
									}
									// A true result from platformRequest leads to the SDK's c()
									// and returns b_5; false returns 0.
									if (handled) {
										IASDK.get_instance().c();
										return IASDK.b_5;
									}
									return 0;
								} catch (Exception e) {
								}
							}
							// Action 8 clears e_2, which the mode 3 check after the loop reads.
							if (action == 8) {
								IASDK.e_2 = false;
							}
							if (IASDK.j_3) {
								IASDK.j_3 = false;
							}
							if (action == 6 && action == 2 || IASDK.c_4 == 1) {
								break;
							}
							// offeringDone makes the end of the method call b() after closing the
							// socket.
							offeringDone = true;
							break;
						}
						default:
							break;
						}
						slotIndex++;
						partIndex++;
					}
					// In mode 3, c_3 is cleared while d_3 and e_2 are still set; mode 4 sets c_3
					// and lets the last offering show again.
					if (IASDK.c_4 == 3 && IASDK.d_3 && IASDK.e_2) {
						IASDK.c_3 = false;
					}
					if (IASDK.c_4 == 4) {
						IASDK.c_3 = true;
						offeringShown = false;
					}
					if (IASDK.c_4 == 4 && !IASDK.r_2 && !IASDK.s_2) {
						IASDK.get_instance(); IASDK.k();
						IASDK.get_instance(); IASDK.a();

						IASDK.a(IASDK.a_10, 2500L);
					}
					StringBuffer offerRecord = new StringBuffer();
					// Only parts before partIndex are joined, because the loop already moved one
					// index past the last slot.
					if (partIndex - 1 > 0) {
						offerRecord.append(String.valueOf(recordParts[0]));
						for (int i = 1; i < partIndex; i++) {
							offerRecord.append('-').append(String.valueOf(recordParts[i]));
						}
						String recordContent = new String(offerRecord);
						String offeringRequestText;
						// strip trailing '|' characters
						while (true) {
							offeringRequestText = recordContent;
							// Trailing characters are removed one at a time, so 1-4-2|| becomes
							// 1-4-2.
							if (!recordContent.substring(offeringRequestText.length() - 1).equals("|")) {
								break;
							}
							recordContent = offeringRequestText.substring(0, offeringRequestText.length() - 1);
						}
						String[] reportParams = buildReportParams(String.valueOf(System.currentTimeMillis()));
						// Only slots that set f_2 send the record: queued without s= for r_2, with
						// s= for s_2, and otherwise live with a queued fallback on error.
						if (IASDK.f_2) {
							if (IASDK.r_2) {
								IASDK.get_instance();
								saveOfflineReport(IASDK.a("", reportParams, true), offeringRequestText, false, false);
							} else if (IASDK.s_2) {
								IASDK.get_instance();
								saveOfflineReport(IASDK.a("", reportParams, true), offeringRequestText, false, true);
							} else {
								try {
									if (IASDK.b_3 == 1) {
										IASDK.get_instance();
										socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), offeringRequestText);
									} else {
										IASDK.get_instance();
										httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), offeringRequestText);
									}
								} catch (Exception e) {
									IASDK.get_instance();
									saveOfflineReport(IASDK.a("", reportParams, true), offeringRequestText, false, true);
								}
							}
							// After queuing, a text entry by the user pushes the whole queue out
							// at once.
							if ((IASDK.r_2 || IASDK.s_2) && inputUsed) {
								sendOfflineReport();
							}
							recordParts = null;
						}
					}
				}
			} else if (IASDK.c_4 == 3) {
				// With no parsable offering, mode 3 sends an empty report and records the
				// counters, and mode 4 reports 1-5.
				String[] reportParams = buildReportParams(String.valueOf(System.currentTimeMillis()));
				if (!IASDK.r_2 && !IASDK.s_2) {
					try {
						if (IASDK.b_3 == 1) {
							IASDK.get_instance();
							socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), "");
						} else {
							IASDK.get_instance();
							httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), "");
						}
					} catch (Exception e) {
						IASDK.get_instance();
						saveOfflineReport(IASDK.a("", reportParams, true), "", false, true);
					}
				}
				savedPe = IASDK.f_3;
				savedLe = IASDK.h_2;
				savedSc = IASDK.g_2;
				saveMaxValues();
				emptyCount++;
				saveUpdateStatus(1);
			} else if (IASDK.c_4 == 4) {
				String[] reportParams = buildReportParams(String.valueOf(System.currentTimeMillis()));
				if (!IASDK.r_2 && !IASDK.s_2) {
					try {
						if (IASDK.b_3 == 1) {
							IASDK.get_instance();
							socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), "1-5");
						} else {
							IASDK.get_instance();
							httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), "1-5");
						}
					} catch (Exception e) {
						IASDK.get_instance();
						saveOfflineReport(IASDK.a("", reportParams, true), "1-5", false, true);
					}
				} else if (IASDK.r_2) {
					IASDK.get_instance();
					saveOfflineReport(IASDK.a("", reportParams, true), "1-5", false, false);
				} else {
					IASDK.get_instance();
					saveOfflineReport(IASDK.a("", reportParams, true), "1-5", false, true);
				}
			}
			// Live runs without m_2 end with the wait call. Otherwise the socket and its streams
			// are closed, skipping any that are null, and a(3) is called.
			if (!IASDK.m_2 && !IASDK.r_2 && !IASDK.s_2) {
				IASDK.a(IASDK.a_10, -1L);
			} else {
				try {
					if (socket != null) {
						((Connection)socket).close();
					}
					if (socketReader != null) {
						socketReader.close();
					}
					if (socketIn != null) {
						socketIn.close();
					}
					if (socketOut != null) {
						socketOut.close();
					}
				} catch (Exception e) {
				}
				IASDK.get_instance().a(3);
				if (offeringDone) {
					IASDK.get_instance().b();
				}
			}
			return IASDK.b_5;
		} catch (Exception e) {
			// In mode 1 an exception calls a(1), then shows IASDK.c and returns 1 when g_3 is set,
			// or shows IASDK.b_2; other modes return b_5 silently.
			if (IASDK.c_4 == 1) {
				IASDK.get_instance().a(1);
				if (IASDK.g_3) {
					IASDK.get_instance(); IASDK.a(IASDK.c);
					IASDK.get_instance(); IASDK.a();
					IASDK.get_instance(); IASDK.e();
					IASDK.a(IASDK.a_10, 4000L);
					IASDK.b_5 = 1;
					return IASDK.b_5;
				}
				IASDK.get_instance(); IASDK.a(IASDK.b_2);
				IASDK.get_instance(); IASDK.a();
				IASDK.get_instance(); IASDK.e();
				IASDK.a(IASDK.a_10, 4000L);
				return IASDK.b_5;
			}
			return IASDK.b_5;
		}
	}

	/**
	 * Pushes the queue at once after user input. It queues pending banner and empty counts,
	 * reloads the joined batch and POSTs it to the IASDK.h page; offlineReportOK clears
	 * everything. A failure shows the O and P texts for 2500 ms, and an empty queue returns
	 * without any request.
	 */
	private void sendOfflineReport() {
		String startRecord = loadStartReport();
		String offlineRecord = loadOfflineReport(startRecord);
		if (offlineRecord.equals("")) {
			return;
		}
		try {
			needsConnect = true;
			loadMaxValues();
			loadBannerAndEmptyStatus(2);
			loadBannerAndEmptyStatus(1);
			// Unlike the prefix in processCycle, this one carries no d= part.
			String reportString
				= "pe=" + reportPe + "&"
				+ "le=" + reportLe + "/"
				+ "sc=" + reportSc;
			if (bannerUpdateCount > 0) {
				saveOfflineReport(reportString + "/s=" + responseFields[0] + "/oi=1/n=" + bannerUpdateCount, "1-2", false, !sendFlag);
			}
			if (emptyUpdateCount > 0) {
				saveOfflineReport(reportString + "/s=" + responseFields[0] + "/oi=1/n=" + emptyUpdateCount, "", false, !sendFlag);
			}
			offlineRecord = loadOfflineReport(startRecord);
			// This batch is sent without the ci parameter.
			String[] offerRequestValues = { "d", Long.toString(System.currentTimeMillis()) };
			byte[] offerBytes;
			if (IASDK.b_3 == 1) {
				IASDK.get_instance();
				offerBytes = socketRequest(IASDK.a(baseUrl + IASDK.h, offerRequestValues, false), offlineRecord);
			} else {
				IASDK.get_instance();
				offerBytes = httpRequest(IASDK.a(urlPrefix + IASDK.h, offerRequestValues, false), offlineRecord);
			}
			if (offerBytes != null && new String(offerBytes).indexOf("offlineReportOK") != -1) {
				clearOfflineRecords();
			}
		} catch (Exception e) {
			IASDK.get_instance(); IASDK.b(IASDK.O, IASDK.P);
			IASDK.get_instance(); IASDK.a();

			IASDK.a(IASDK.a_10, 2500L);
		}
	}

	/**
	 * Appends one entered value after partIndex and returns the new index. The prompt appears only
	 * when reply field 2 is 0; otherwise the value is 0. It repeats until the text parses as a
	 * number with an optional leading + or IASDK.p_3 is set, and a valid entry is stored under key
	 * 1. Example: +4471 is accepted and stored as typed, while abc prompts again.
	 */
	private int appendTextInput(int partIndex) {
		String sourceValue = "";
		if (Integer.parseInt(responseFields[2]) == 0) {
			long dateValue = -1L;
			if (!sourceValue.equals("")) {
				dateValue = parseTimestamp(sourceValue);
			}
			while ((sourceValue.equals("") || dateValue == -1L) && !IASDK.p_3) {
				IASDK.get_instance(); IASDK.a(true);
				IASDK.get_instance(); IASDK.a();

				IASDK.a(IASDK.a_10, -1L);
				sourceValue = IASDK.b_10.getString();
				dateValue = parseTimestamp(sourceValue);
				if (!sourceValue.equals("") && dateValue != -1L) {
					saveStateValue(IASDK.v_2, sourceValue, 1);
				}
			}
		} else {
			sourceValue = "0";
		}
		// With p_3 set, 0 is recorded and the flag cleared; otherwise inputUsed and n_2 record the
		// entry.
		if (IASDK.p_3) {
			sourceValue = "0";
			IASDK.p_3 = false;
		} else {
			inputUsed = true;
			IASDK.n_2 = false;
		}
		partIndex++;
		recordParts[partIndex] = sourceValue;
		return partIndex;
	}

	/**
	 * Works like appendTextInput, but shows the prompt with false and stops on IASDK.q_2. A valid
	 * entry is stored under key 11, and o_3 is cleared instead of inputUsed being set.
	 */
	private int appendNumberInput(int partIndex) {
		String sourceValue = "";
		if (Integer.parseInt(responseFields[2]) == 0) {
			long dateValue = -1L;
			if (!sourceValue.equals("")) {
				dateValue = parseTimestamp(sourceValue);
			}
			while ((sourceValue.equals("") || dateValue == -1L) && !IASDK.q_2) {
				IASDK.get_instance(); IASDK.a(false);
				IASDK.get_instance(); IASDK.a();

				IASDK.a(IASDK.a_10, -1L);
				sourceValue = IASDK.b_10.getString();
				dateValue = parseTimestamp(sourceValue);
				if (!sourceValue.equals("") && dateValue != -1L) {
					saveStateValue(IASDK.v_2, sourceValue, 11);
				}
			}
		} else {
			sourceValue = "0";
		}
		if (IASDK.q_2) {
			sourceValue = "0";
			IASDK.q_2 = false;
		} else {
			IASDK.o_3 = false;
		}
		partIndex++;
		recordParts[partIndex] = sourceValue;
		return partIndex;
	}

	/**
	 * Handles a type 2 slot. In mode 1 without stored state, the media with id field 2 and, unless
	 * field 3 is -1, the media with id field 3 are fetched and saved as one record in the start
	 * media store. Otherwise the slot's record is read back from the store chosen by mode. The
	 * data then goes to the SDK, record part 2 is written and the method waits 5000 ms.
	 */
	private void processVideoItem(int slotIndex, int partIndex, Vector itemFields) throws Exception {
		if (IASDK.c_4 == 1 && (IASDK.h_3 || !IASDK.i_3)) {
			IASDK.b_5 = 4;
			String[] imageRequest = { "cn", IASDK.n, "ca", parsedFields[0], "ii", (String) itemFields.elementAt(2), "w", IASDK.q, "h", IASDK.r };
			IASDK sdk = IASDK.get_instance();
			IASDK.get_instance();
			byte[] imageBytes;
			if (IASDK.b_3 == 1) {
				imageBytes = socketRequest(IASDK.a(baseUrl + IASDK.j, imageRequest, false), "");
			} else {
				imageBytes = httpRequest(IASDK.a(urlPrefix + IASDK.j, imageRequest, false), "");
			}
			sdk.c_8 = imageBytes;
			mediaParts = new Vector();
			if (IASDK.get_instance().c_8 != null) {
				mediaParts.addElement(IASDK.get_instance().c_8);
			}
			if (!itemFields.elementAt(3).equals("-1")) {
				IASDK.b_5 = 3;
				String[] audioRequest = { "cn", IASDK.n, "ca", parsedFields[0], "ai", (String) itemFields.elementAt(3), "w", IASDK.q, "h", IASDK.r };
				byte[] audioBytes;
				if (IASDK.b_3 == 1) {
					IASDK.get_instance();
					audioBytes = socketRequest(IASDK.a(baseUrl + IASDK.j, audioRequest, false), "");
				} else {
					IASDK.get_instance();
					audioBytes = httpRequest(IASDK.a(urlPrefix + IASDK.j, audioRequest, false), "");
				}
				IASDK.b_8 = audioBytes;
				IASDK.get_instance();
				IASDK.a(IASDK.b_8);
				if (IASDK.b_8 != null) {
					mediaParts.addElement(IASDK.b_8);
					IASDK.b_5 = 4;
				}
			}
			// Slot 0 replaces the store and later slots append, so each slot has its own record,
			// which splitRecordParts picks by slot index.
			if (slotIndex == 0) {
				saveMedia(IASDK.v_2, 0, true, mediaParts);
			} else {
				saveMedia(IASDK.v_2, 0, false, mediaParts);
			}
		} else {
			loadedParts = new Vector();
			// Store by mode: 1 start media; 3 first media when c_3 is set, else last media; 4
			// IAGameOverOfferingMedia. Mode 3 also counts one banner update and saves the
			// counters.
			switch (IASDK.c_4) {
			case 1:
				IASDK.a(IASDK.a_10, 2500L);
				loadedParts = splitRecordParts(loadMediaRecords(0), slotIndex);
				break;
			case 3:
				IASDK.f_2 = false;
				IASDK.d_3 = false;
				loadedParts = splitRecordParts(loadMediaRecords(IASDK.c_3 ? 1 : 3), slotIndex);
				if (!imageLoaderStarted && !IASDK.r_2 && !IASDK.s_2) {
					imageLoader = new ImageLoader();
					new Thread(imageLoader).start();
					imageLoaderStarted = true;
				}
				savedPe = IASDK.f_3;
				savedLe = IASDK.h_2;
				savedSc = IASDK.g_2;
				saveMaxValues();
				bannerCount++;
				saveUpdateStatus(2);
				break;
			case 4:
				loadedParts = splitRecordParts(loadMediaRecords(2), slotIndex);
				break;
			default:
				break;
			}
			// Part 0 becomes c_8; a second part becomes b_8 and is passed to IASDK.a.
			if (loadedParts.size() > 0) {
				IASDK.get_instance().c_8 = (byte[]) loadedParts.elementAt(0);
				if (loadedParts.size() > 1) {
					IASDK.b_8 = (byte[]) loadedParts.elementAt(1);
					IASDK.get_instance();
					IASDK.a(IASDK.b_8);
				}
			}
		}
		IASDK.l_2 = true;
		if (IASDK.get_instance().c_8 != null) {
			if (!itemFields.elementAt(3).equals("-1")) {
				IASDK.get_instance(); IASDK.d();
			}
			IASDK.get_instance().a((byte) 2);
			// b_5 of 3 stays when the second request returned nothing; other values become 0 once
			// c_8 exists.
			if (IASDK.b_5 != 3) {
				IASDK.b_5 = 0;
			}
		}
		IASDK.a(IASDK.a_10, 5000L);
		sequenceNo++;
		recordParts[0] = String.valueOf(sequenceNo);
		recordParts[partIndex] = String.valueOf(2);
		// Outside mode 1, finishing a media slot marks the offering done.
		if (IASDK.c_4 != 1) {
			offeringDone = true;
		}
	}

	/**
	 * Handles a type 1 slot; field 2 of -1 skips everything except the done flag. In mode 1
	 * without stored state, the image and optional second media are fetched, decoded by a_2 into
	 * b_12, shown with the field 4 message for 2500 ms and saved. Otherwise they come from the
	 * mode's media store. Record part 1 is written, and a_11 and b_8 are cleared so the next slot
	 * starts empty.
	 */
	private void processImageItem(int slotIndex, int partIndex, Vector itemFields) throws Exception {
		IASDK.f_2 = true;
		if (!itemFields.elementAt(2).equals("-1")) {
			if (IASDK.c_4 == 1 && (IASDK.h_3 || !IASDK.i_3)) {
				IASDK.b_5 = 2;
				String[] imageRequest = { "cn", IASDK.n, "ca", parsedFields[0], "ii", (String) itemFields.elementAt(2), "w", IASDK.q, "h", IASDK.r };
				byte[] imageBytes;
				if (IASDK.b_3 == 1) {
					IASDK.get_instance();
					imageBytes = socketRequest(IASDK.a(baseUrl + IASDK.j, imageRequest, false), "");
				} else {
					IASDK.get_instance();
					imageBytes = httpRequest(IASDK.a(urlPrefix + IASDK.j, imageRequest, false), "");
				}
				IASDK.a_11 = imageBytes;
				if (IASDK.a_11 != null) {
					IASDK.get_instance().b_12 = IASDK.get_instance().a_2(IASDK.a_11);
				}
				if (!itemFields.elementAt(3).equals("-1")) {
					IASDK.b_5 = 3;
					String[] audioRequest = { "cn", IASDK.n, "ca", parsedFields[0], "ai", (String) itemFields.elementAt(3), "w", IASDK.q, "h", IASDK.r };
					byte[] audioBytes;
					if (IASDK.b_3 == 1) {
						IASDK.get_instance();
						audioBytes = socketRequest(IASDK.a(baseUrl + IASDK.j, audioRequest, false), "");
					} else {
						IASDK.get_instance();
						audioBytes = httpRequest(IASDK.a(urlPrefix + IASDK.j, audioRequest, false), "");
					}
					IASDK.b_8 = audioBytes;
					IASDK.get_instance();
					IASDK.a(IASDK.b_8);
				}
				IASDK.l_2 = true;
				IASDK.get_instance(); IASDK.e();
				IASDK.get_instance(); IASDK.f();
				IASDK.get_instance(); IASDK.a(IASDK.v, parsedFields[4]);
				IASDK.get_instance(); IASDK.a();
				IASDK.a(IASDK.a_10, 2500L);
				if (IASDK.get_instance().b_12 != null) {
					IASDK.b_6 = IASDK.get_instance();
					if (IASDK.a_11 != null || IASDK.b_8 != null) {
						mediaParts = new Vector();
						if (IASDK.a_11 != null) {
							mediaParts.addElement(IASDK.a_11);
						}
						if (IASDK.b_8 != null) {
							mediaParts.addElement(IASDK.b_8);
						}
						// b_5 drops to 0 when the image arrived and the second media either
						// arrived or was not requested because field 3 is -1.
						if (IASDK.a_11 != null && (!itemFields.elementAt(3).equals("-1") && IASDK.b_8 != null || itemFields.elementAt(3).equals("-1"))) {
							IASDK.b_5 = 0;
						}
						if (slotIndex == 0) {
							saveMedia(IASDK.v_2, 0, true, mediaParts);
						} else {
							saveMedia(IASDK.v_2, 0, false, mediaParts);
						}
					}
					if (!itemFields.elementAt(3).equals("-1")) {
						IASDK.get_instance(); IASDK.d();
					}
					IASDK.get_instance().a((byte) 1);
				}
			} else {
				loadedParts = new Vector();
				// Stores per mode match processVideoItem; only mode 1 shows the message screen
				// here.
				switch (IASDK.c_4) {
				case 1:
					loadedParts = splitRecordParts(loadMediaRecords(0), slotIndex);
					IASDK.l_2 = true;
					IASDK.get_instance(); IASDK.e();
					IASDK.get_instance(); IASDK.f();
					IASDK.get_instance(); IASDK.a(IASDK.v, parsedFields[4]);
					IASDK.get_instance(); IASDK.a();
					IASDK.a(IASDK.a_10, 2500L);
					break;
				case 3:
					IASDK.d_3 = false;
					loadedParts = splitRecordParts(loadMediaRecords(IASDK.c_3 ? 1 : 3), slotIndex);
					if (!imageLoaderStarted && !IASDK.r_2 && !IASDK.s_2) {
						imageLoader = new ImageLoader();
						new Thread(imageLoader).start();
						imageLoaderStarted = true;
					}
					break;
				case 4:
					loadedParts = splitRecordParts(loadMediaRecords(2), slotIndex);
					break;
				default:
					break;
				}
				if (loadedParts.size() > 0) {
					IASDK.a_11 = (byte[]) loadedParts.elementAt(0);
					if (loadedParts.size() > 1) {
						IASDK.b_8 = (byte[]) loadedParts.elementAt(1);
						IASDK.get_instance();
						IASDK.a(IASDK.b_8);
					}
				}
				IASDK.a(IASDK.a_10, 3000L);
				if (IASDK.a_11 != null) {
					IASDK.get_instance().b_12 = IASDK.get_instance().a_2(IASDK.a_11);
				}
				if (IASDK.get_instance().b_12 != null) {
					if (!itemFields.elementAt(3).equals("-1")) {
						IASDK.get_instance(); IASDK.d();
					}
					if (IASDK.b_5 != 3) {
						IASDK.b_5 = 0;
					}
					IASDK.b_6 = IASDK.get_instance();
					IASDK.get_instance().a((byte) 1);
				}
			}
			IASDK.a_11 = null;
			IASDK.b_8 = null;
			sequenceNo++;
			recordParts[0] = String.valueOf(sequenceNo);
			recordParts[partIndex] = String.valueOf(1);
		}
		if (IASDK.c_4 != 1) {
			offeringDone = true;
		}
	}

	/**
	 * Mode 3 setup: reloads and parses the stored campaign, then takes the first offering (key 7,
	 * next value 1) when c_3 is set. Because s_2 is set at the top, the last offering (key 9, next
	 * value 3) is loaded and marked shown unless r_2 is set and it was already shown; in that case
	 * the text is emptied.
	 */
	private void prepareOfferingState() throws Exception {
		IASDK.s_2 = true;
		IASDK.a_7 = Display.getDisplay(IASDK.a_8).getCurrent();
		campaignDetails = loadStateValue(5);
		campaignParsed = parseCampaignFields(campaignDetails);
		int mode;
		if (IASDK.c_3) {
			offeringDetails = loadStateValue(7);
			mode = 1;
		} else {
			if (!IASDK.r_2 || IASDK.r_2 && !offeringShown || IASDK.s_2 && !offeringShown) {
				offeringDetails = loadStateValue(9);
				offeringDetailsNext = 3;
				offeringShown = true;
				return;
			}
			if (!IASDK.r_2 && !IASDK.s_2 || !offeringShown) {
				return;
			}
			offeringDetails = "";
			mode = 3;
		}
		offeringDetailsNext = mode;
	}

	/**
	 * Mode 1 requests a new offering while connected and either no campaign id is known or
	 * campaign field 6 is 0; otherwise it reuses the stored start offering. u_2 is false only
	 * after a fetch with field 6 of 0 and n_3 above 0, and n_3 equal to 1 also switches the record
	 * set.
	 */
	private void fetchOfferingMedia() throws Exception, UnsupportedEncodingException {
		if (!IASDK.r_2 && !IASDK.s_2 && (campaignId.equals("0") || responseFields[6].equals("0"))) {
			String[] requestValues = { "ca", "0", "oi", "0", "w", IASDK.q, "h", IASDK.r, "v", "18972", "cn", IASDK.n, "s", responseFields[0], "ci", IASDK.w };
			byte[] offeringBytes;
			if (IASDK.b_3 == 1) {
				IASDK.get_instance();
				offeringBytes = socketRequest(IASDK.a(baseUrl + IASDK.i, requestValues, false), "");
			} else {
				IASDK.get_instance();
				offeringBytes = httpRequest(IASDK.a(urlPrefix + IASDK.i, requestValues, false), "");
			}
			IASDK.s_2 = false;
			offeringDetails = "";
			if (offeringBytes != null) {
				offeringDetails = new String(offeringBytes, "UTF-8");
			}
			if (responseFields[6].equals("0") && IASDK.n_3 > 0) {
				IASDK.u_2 = false;
				if (IASDK.n_3 == 1) {
					IASDK.v_2 = !IASDK.v_2;
					saveStatus();
				}
			} else {
				IASDK.u_2 = true;
			}
		} else {
			IASDK.u_2 = true;
			offeringDetails = startOfferingDetails;
		}
		// Value 0 lets the parse read item ids; clearing g_3 makes later errors show IASDK.b_2.
		offeringDetailsNext = 0;
		IASDK.g_3 = false;
	}

	/**
	 * Mode 5: prompts until a number with an optional + is entered, and returns early when b_5
	 * becomes 1 during the wait. The number goes to IASDK.b and record 1-6-<number>- is built.
	 * Because s_2 is set at the top, that record is queued, without s= when r_2 is set and with it
	 * otherwise, and errors are ignored. The j() screen stays 5000 ms, then c() runs and 0 is
	 * returned.
	 */
	private byte redeemCouponCode() throws IOException {
		needsConnect = false;
		IASDK.s_2 = true;
		IASDK.a_7 = Display.getDisplay(IASDK.a_8).getCurrent();
		String phone = "";
		long phoneNumber = -1L;
		while (phone.equals("") || phoneNumber == -1L) {
			IASDK.get_instance(); IASDK.i();
			IASDK.get_instance(); IASDK.a();
			IASDK.a(IASDK.a_10, -1L);
			if (IASDK.b_5 == 1) {
				return IASDK.b_5;
			}
			phone = IASDK.a_17.getString();
			if (!phone.equals("")) {
				try {
					// +4412 parses as 4412; 12a fails, so the prompt repeats.
					if (phone.startsWith("+")) {
						phoneNumber = Long.parseLong(phone.substring(1, phone.length()));
					} else {
						phoneNumber = Long.parseLong(phone);
					}
				} catch (Exception e) {
					phoneNumber = -1L;
				}
			}
		}
		if (!phone.equals("")) {
			try {
				IASDK.get_instance();
				IASDK.b(phone);
				String record = "1-6-" + phone + "-";
				String[] reportParams = { "cn", IASDK.n, "s", responseFields[0], "ca", parsedFields[0], "oi", parsedFields[1], "v", "18972", "w", IASDK.q, "h", IASDK.r, "d", String.valueOf(System.currentTimeMillis()) };
				if (IASDK.r_2) {
					IASDK.get_instance();
					saveOfflineReport(IASDK.a("", reportParams, true), record, false, false);
				} else if (IASDK.s_2) {
					IASDK.get_instance();
					saveOfflineReport(IASDK.a("", reportParams, true), record, false, true);
				} else if (IASDK.b_3 == 1) {
					IASDK.get_instance();
					socketRequest(IASDK.a(baseUrl + IASDK.k, reportParams, true), record);
				} else {
					IASDK.get_instance();
					httpRequest(IASDK.a(urlPrefix + IASDK.k, reportParams, true), record);
				}
			} catch (Exception e) {
			}
			IASDK.get_instance(); IASDK.j();
			IASDK.get_instance(); IASDK.a();
			IASDK.a(IASDK.a_10, 5000L);
		}
		IASDK.get_instance().c();
		IASDK.b_5 = 0;
		return IASDK.b_5;
	}

	/**
	 * Finds the item id equal to IASDK.u and decodes the saved image at the same index into
	 * IASDK.a_9 when it is no larger than IASDK.i_2 bytes. Indexes match because saveImages stored
	 * the media in item order. Any error is swallowed, and b() is called either way.
	 */
	public final void loadOfferingImage() {
		try {
			IASDK.a_7 = Display.getDisplay(IASDK.a_8).getCurrent();
			if (itemIds != null && itemIds.length > 0) {
				Vector images = loadImages(IASDK.v_2);
				for (int i = 0; i < itemIds.length; i++) {
					byte[] imageBytes;
					if (IASDK.u.equals(itemIds[i]) && (imageBytes = (byte[]) images.elementAt(i)).length <= IASDK.i_2) {
						IASDK.a_9 = Image.createImage(imageBytes, 0, imageBytes.length);
					}
				}
			}
			IASDK.get_instance().b();
			return;
		} catch (Throwable t) {
		}
		IASDK.get_instance().b();
	}

	/**
	 * Worker thread entry; dispatches on IASDK.c_4. Modes 1, 3, 4 and 5 end by calling a(2), even
	 * after a throwable, while other modes do nothing. Mode 1 also clears the ImageLoader state
	 * after its cycle.
	 */
	public final void run() {
		try {
			switch (IASDK.c_4) {
			case 1:
				processCycle();
				if (imageLoader != null) {
					ImageLoader.clearState();
					imageLoader = null;
				}
				IASDK.get_instance().a(2);
				break;
			case 3:
			case 4:
				IASDK.b_5 = sendPendingReports();
				IASDK.get_instance().a(2);
				break;
			case 5:
				redeemCouponCode();
				IASDK.get_instance().a(2);
				return;
			default:
				return;
			}
		} catch (Throwable t) {
			IASDK.get_instance().a(2);
		}
	}

	/**
	 * Reads the IALanguageTexts record and splits it at the seven-byte separator into at most 42
	 * strings, decoding UTF-8 with fallbacks. With no store, readRecordStore returns null and the
	 * exception is caught before the array exists, so null is returned, which initialize takes to
	 * mean no stored texts.
	 */
	private synchronized String[] loadLanguageTexts() {
		String[] texts = null;
		try {
			ByteArrayInputStream stream = readRecordStore("IALanguageTexts");
			int available = stream.available();
			byte[] data = new byte[available];
			stream.read(data);
			texts = new String[42];
			int pos = 0;
			int start = 0;
			int count = 0;
			// entries are separated by "$*sep*$"
			while (count < 42 && pos < available) {
				if (data[pos] == 36 && data[pos + 1] == '*' && data[pos + 2] == 's' && data[pos + 3] == 'e'
						&& data[pos + 4] == 'p' && data[pos + 5] == '*' && data[pos + 6] == '$') {
					byte[] part = new byte[pos - start];
					System.arraycopy(data, start, part, 0, pos - start);
					try {
						texts[count] = new String(part, "UTF-8");
					} catch (Exception e) {
						try {
							texts[count] = new String(part, "UTF8");
						} catch (Exception e2) {
							texts[count] = new String(part);
						}
					}
					pos += 7;
					start = pos;
					count++;
				} else {
					pos++;
				}
			}
			// Bytes after the last separator form the final entry.
			byte[] part = new byte[pos - start];
			System.arraycopy(data, start, part, 0, pos - start);
			try {
				texts[count] = new String(part, "UTF-8");
			} catch (Exception e) {
				texts[count] = new String(part, "UTF8");
			}
		} catch (Exception e) {
		}
		return texts;
	}

	/**
	 * Reads the cur_ or next_ image record and splits it into byte arrays in stored order. The
	 * first pass counts the parts (separators plus one) and the second copies them; for example,
	 * A$*sep*$B gives A and B. A missing store yields an empty Vector.
	 */
	private synchronized Vector loadImages(boolean next) {
		Vector images = new Vector();
		String prefix = "cur_";
		if (next) {
			prefix = "next_";
		}
		try {
			ByteArrayInputStream stream = readRecordStore(prefix + "IAloadImages");
			if (stream != null) {
				int available = stream.available();
				int pos = 0;
				int partCount = 0;
				byte[] data = new byte[available];
				stream.read(data);
				while (pos < available) {
					if (data[pos] == 36 && data[pos + 1] == '*' && data[pos + 2] == 's' && data[pos + 3] == 'e'
							&& data[pos + 4] == 'p' && data[pos + 5] == '*' && data[pos + 6] == '$') {
						pos += 7;
						partCount++;
					} else {
						pos++;
					}
				}
				partCount++;
				int scan = 0;
				int start = 0;
				int index = 0;
				while (index < partCount && scan < available) {
					if (data[scan] == 36 && data[scan + 1] == '*' && data[scan + 2] == 's' && data[scan + 3] == 'e'
							&& data[scan + 4] == 'p' && data[scan + 5] == '*' && data[scan + 6] == '$') {
						byte[] part = new byte[scan - start];
						System.arraycopy(data, start, part, 0, scan - start);
						if (next) {
							images.insertElementAt(part, index);
						} else {
							images.addElement(part);
						}
						scan += 7;
						start = scan;
						index++;
					} else {
						scan++;
					}
				}
				byte[] part = new byte[scan - start];
				System.arraycopy(data, start, part, 0, scan - start);
				if (next) {
					images.insertElementAt(part, index);
				} else {
					images.addElement(part);
				}
			}
		} catch (Exception e) {
		}
		return images;
	}

	/**
	 * Replaces a store with a single record: delete it (a missing store is fine), recreate it,
	 * then add. Returns 5 on failure and 0 otherwise, including for a null stream, which writes
	 * nothing; the store is closed in every case.
	 */
	private static synchronized byte writeRecordStore(String name, ByteArrayOutputStream stream) {
		if (stream != null) {
			RecordStore store = null;
			try {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (Exception e) {
				}
				store = RecordStore.openRecordStore(name, true);
				byte[] data = stream.toByteArray();
				store.addRecord(data, 0, data.length);
			} catch (Exception e) {
				return 5;
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Returns the last record enumerated as a stream, or null when the store is missing or empty.
	 * The stores read here are written through writeRecordStore, which keeps a single record.
	 */
	private static synchronized ByteArrayInputStream readRecordStore(String name) {
		ByteArrayInputStream stream = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				byte[] data = enumeration.nextRecord();
				stream = new ByteArrayInputStream(data);
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return stream;
	}

	/**
	 * null is stored as "-1", the same value getClientId returns when nothing is stored.
	 */
	private synchronized byte saveClientId(String clientId) {
		if (clientId == null) {
			clientId = "-1";
		}
		return saveStateValue(IASDK.v_2, clientId, 0);
	}

	/**
	 * A failure or an empty value gives "-1".
	 */
	private synchronized String getClientId() {
		try {
			storedClientId = loadStateValue(0);
			if (storedClientId == null || storedClientId.equals("")) {
				return "-1";
			}
			return storedClientId;
		} catch (Exception e) {
			return "-1";
		}
	}

	/**
	 * Key 1 holds the value saved by appendTextInput.
	 */
	public final synchronized void loadCouponPhone() {
		IASDK.A = loadStateValue(1);
	}

	/**
	 * Key 11 holds the value saved by appendNumberInput.
	 */
	public final synchronized void loadSmsPhone() {
		IASDK.B = loadStateValue(11);
	}

	/**
	 * Joins all entries as UTF-8 with the separator between them and stores the result in
	 * IALanguageTexts. A first pass sizes the array: 42 entries of 3 bytes need 126 + 41 x 7 = 413
	 * bytes. null stores nothing and returns 0; a null entry throws inside and yields 5.
	 */
	private synchronized byte saveLanguageTexts(String[] texts) {
		if (texts != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int total = 0;
			byte[] separator = "$*sep*$".getBytes();
			try {
				for (int i = 0; i < texts.length; i++) {
					byte[] bytes = texts[i].getBytes();
					try {
						bytes = texts[i].getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						try {
							bytes = texts[i].getBytes("UTF8");
						} catch (UnsupportedEncodingException e2) {
						}
					}
					total += bytes.length;
				}
				byte[] data = new byte[total + (texts.length - 1) * separator.length];
				int pos = 0;
				for (int i = 0; i < texts.length; i++) {
					byte[] bytes = texts[i].getBytes();
					try {
						bytes = texts[i].getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						try {
							bytes = texts[i].getBytes("UTF8");
						} catch (UnsupportedEncodingException e2) {
						}
					}
					for (int b = 0; b < bytes.length; b++) {
						data[pos] = bytes[b];
						pos++;
					}
					if (i != texts.length - 1) {
						for (int b = 0; b < separator.length; b++) {
							data[pos] = separator[b];
							pos++;
						}
					}
				}
				stream.write(data);
				return writeRecordStore("IALanguageTexts", stream);
			} catch (Exception e) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Uses the same layout for raw byte arrays in the cur_ or next_ IAloadImages store. An empty
	 * Vector gives a negative size, which returns 5.
	 */
	public final synchronized byte saveImages(Vector images, boolean next) {
		if (images != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int total = 0;
			byte[] separator = "$*sep*$".getBytes();
			try {
				for (int i = 0; i < images.size(); i++) {
					total += ((byte[]) images.elementAt(i)).length;
				}
				byte[] data = new byte[total + (images.size() - 1) * separator.length];
				int pos = 0;
				for (int i = 0; i < images.size(); i++) {
					byte[] image = (byte[]) images.elementAt(i);
					for (int b = 0; b < image.length; b++) {
						data[pos] = image[b];
						pos++;
					}
					if (i != images.size() - 1) {
						for (int b = 0; b < separator.length; b++) {
							data[pos] = separator[b];
							pos++;
						}
					}
				}
				stream.write(data);
				String prefix = "cur_";
				if (next) {
					prefix = "next_";
				}
				return writeRecordStore(prefix + "IAloadImages", stream);
			} catch (Exception e) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Stores one string by key. Keys 0, 1, 5, 10 and 11 are shared, while 4 and 6 to 9 go to the
	 * copy chosen by next. An unknown key returns -5 without writing, and null is stored as -1.
	 */
	public final synchronized byte saveStateValue(boolean next, String value, int key) {
		if (value == null) {
			value = "-1";
		}
		byte[] bytes = value.getBytes();
		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception e) {
			try {
				bytes = value.getBytes("UTF8");
			} catch (Exception e2) {
			}
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			stream.write(bytes);
		} catch (IOException e) {
			return 5;
		}
		String prefix = "cur_";
		if (next) {
			prefix = "next_";
		}
		String name;
		switch (key) {
		case 0:
			name = "IAClientID";
			break;
		case 1:
			name = "IACouponPhone";
			break;
		case 4:
			name = prefix + "IANoOfConnectionCycle";
			break;
		case 5:
			name = "IACampaignStartDetails";
			break;
		case 6:
			name = prefix + "IAStartOfferingDetails";
			break;
		case 7:
			name = prefix + "IAFirstOfferingDetails";
			break;
		case 8:
			name = prefix + "IAGameOverOfferingDetails";
			break;
		case 9:
			name = prefix + "IALastOfferingDetails";
			break;
		case 10:
			name = "IALeftOfflineCampaigns";
			break;
		case 11:
			name = "IASMSPhone";
			break;
		default:
			return -5;
		}
		return writeRecordStore(name, stream);
	}

	/**
	 * Reads by the same keys, always from the set IASDK.v_2 selects. A missing store or unmapped
	 * key leaves the stream null; the exception is caught and "" returned.
	 */
	private synchronized String loadStateValue(int key) {
		ByteArrayInputStream stream = null;
		String value = "";
		try {
			String prefix = "cur_";
			if (IASDK.v_2) {
				prefix = "next_";
			}
			switch (key) {
			case 0:
				stream = readRecordStore("IAClientID");
				break;
			case 1:
				stream = readRecordStore("IACouponPhone");
				break;
			case 4:
				stream = readRecordStore(prefix + "IANoOfConnectionCycle");
				break;
			case 5:
				stream = readRecordStore("IACampaignStartDetails");
				break;
			case 6:
				stream = readRecordStore(prefix + "IAStartOfferingDetails");
				break;
			case 7:
				stream = readRecordStore(prefix + "IAFirstOfferingDetails");
				break;
			case 8:
				stream = readRecordStore(prefix + "IAGameOverOfferingDetails");
				break;
			case 9:
				stream = readRecordStore(prefix + "IALastOfferingDetails");
				break;
			case 11:
				stream = readRecordStore("IASMSPhone");
				break;
			default:
				break;
			}
			byte[] data = new byte[stream.available()];
			stream.read(data);
			try {
				value = new String(data, "UTF-8");
			} catch (Exception e) {
				try {
					value = new String(data, "UTF8");
				} catch (Exception e2) {
					value = new String(data);
				}
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Reads the bundled /Strings.txt as UTF-8 and splits it at character 10, counting the pieces
	 * first. For example, a, newline, b, newline gives three pieces: a, b and an empty last entry.
	 * available() is taken as the whole resource size, and a missing resource throws.
	 */
	private synchronized String[] loadDefaultStrings() throws Exception {
		System.out.println("!!!!!!!!!!!!getLanguageTextFromFile!!!!!!!!!!!");
		InputStream resourceAsStream = getClass().getResourceAsStream("/Strings.txt");
		byte[] data = new byte[resourceAsStream.available()];
		resourceAsStream.read(data);
		resourceAsStream.close();
		String text = new String(data, "UTF-8");
		int lineCount = 0;
		int newline = 0;
		int searchFrom = 0;
		while (newline != -1) {
			lineCount++;
			newline = text.indexOf(10, searchFrom);
			searchFrom = newline + 1;
		}
		String[] lines = new String[lineCount];
		int index = 0;
		int start = 0;
		int end = 0;
		while (end != -1) {
			end = text.indexOf(10, start);
			if (end == -1) {
				lines[index] = text.substring(start);
			} else {
				lines[index] = text.substring(start, end);
				index++;
				start = end + 1;
			}
		}
		return lines;
	}

	/**
	 * Reads the whole reader, closes it and splits the text the same way as loadDefaultStrings; a
	 * null reader gives null.
	 */
	private static synchronized String[] splitString(InputStreamReader reader) throws Exception {
		String[] lines = null;
		if (reader != null) {
			StringBuffer buffer = new StringBuffer();
			int read;
			while ((read = reader.read()) > -1) {
				buffer.append((char) read);
			}
			if (reader != null) {
				reader.close();
			}
			String text = buffer.toString();
			int lineCount = 0;
			int newline = 0;
			int searchFrom = 0;
			while (newline != -1) {
				lineCount++;
				newline = text.indexOf(10, searchFrom);
				searchFrom = newline + 1;
			}
			lines = new String[lineCount];
			int index = 0;
			int start = 0;
			int end = 0;
			while (end != -1) {
				end = text.indexOf(10, start);
				if (end == -1) {
					lines[index] = text.substring(start);
					return lines;
				}
				lines[index] = text.substring(start, end);
				index++;
				start = end + 1;
			}
			return lines;
		}
		return lines;
	}

	/**
	 * Returns the text from tokenStart up to the next separator and moves the cursor one past it;
	 * forLoader uses ImageLoader's cursor instead. When no separator remains, IASDK.b_2 is shown
	 * for 4000 ms and the substring then throws, so every token, the last included, must end with
	 * a separator.
	 */
	private String nextToken(String s, boolean forLoader) {
		if (!forLoader) {
			if (s.indexOf(124, tokenStart) == -1) {
				IASDK.get_instance(); IASDK.a(IASDK.b_2);
				IASDK.get_instance(); IASDK.a();
				IASDK.a(IASDK.a_10, 4000L);
			}
			String token = s.substring(tokenStart, nextSepIndex);
			tokenStart = nextSepIndex + 1;
			nextSepIndex = findSeparator(s, forLoader);
			return token;
		}
		if (s.indexOf(124, ImageLoader.tokenStart) == -1) {
			IASDK.get_instance(); IASDK.a(IASDK.b_2);
			IASDK.get_instance(); IASDK.a();
			IASDK.a(IASDK.a_10, 4000L);
		}
		String token = s.substring(ImageLoader.tokenStart, ImageLoader.nextSepIndex);
		ImageLoader.tokenStart = ImageLoader.nextSepIndex + 1;
		ImageLoader.nextSepIndex = findSeparator(s, forLoader);
		return token;
	}

	/**
	 * Index of the next separator at or after the active cursor, or -1.
	 */
	private static int findSeparator(String s, boolean forLoader) {
		if (!forLoader) {
			return s.indexOf(124, tokenStart);
		}
		return s.indexOf(124, ImageLoader.tokenStart);
	}

	/**
	 * Parses an offering into parsedFields and offeringSlots, or into ImageLoader's fields when
	 * forLoader is set. Field 6 is a slot count followed by the slots: types 1 and 2 take three
	 * more tokens, type 4 three plus an option count and that many options, and other types none.
	 * Example: tokens 7, 3, x, 5, hi, y, 1, 4, a, b, c, 2, 1Yes, 2No, 1, I9 give one type 4 slot
	 * with options 1Yes and 2No, and item id I9.
	 */
	public final boolean parseOfferingResponse(String s, boolean readItemIds, boolean forLoader) throws UnsupportedEncodingException {
		if (s.indexOf("NoMoreOfferings") != -1) {
			return false;
		}
		if (s.equals("")) {
			return false;
		}
		if (!forLoader) {
			tokenStart = 0;
			nextSepIndex = findSeparator(s, false);
			for (int field = 0; field < 8; field++) {
				if (field == 6) {
					parsedFields[field] = nextToken(s, forLoader);
					int slotCount = Integer.parseInt(parsedFields[field]);
					offeringSlots = new Vector[slotCount];
					for (int slot = 0; slot < slotCount; slot++) {
						int itemType = Integer.parseInt(nextToken(s, forLoader));
						Vector itemFields = new Vector();
						switch (itemType) {
						case 1:
							itemFields.addElement(Integer.toString(itemType));
							for (int i = 0; i < 3; i++) {
								itemFields.addElement(nextToken(s, forLoader));
							}
							offeringSlots[slot] = new Vector();
							offeringSlots[slot].addElement(itemFields);
							break;
						case 2:
							itemFields.addElement(Integer.toString(itemType));
							for (int i = 0; i < 3; i++) {
								itemFields.addElement(nextToken(s, forLoader));
							}
							offeringSlots[slot] = new Vector();
							offeringSlots[slot].addElement(itemFields);
							break;
						case 4: {
							itemFields.addElement(Integer.toString(itemType));
							int optionCount = 0;
							for (int i = 0; i < 4; i++) {
								if (i == 3) {
									optionCount = Integer.parseInt(nextToken(s, forLoader));
									itemFields.addElement(Integer.toString(optionCount));
								} else {
									itemFields.addElement(nextToken(s, forLoader));
								}
							}
							offeringSlots[slot] = new Vector();
							offeringSlots[slot].addElement(itemFields);
							// A later type 4 slot replaces the options of an earlier one.
							if (optionCount > 0) {
								offerOptions = new String[optionCount];
								for (int i = 0; i < optionCount; i++) {
									offerOptions[i] = nextToken(s, forLoader);
								}
							}
							break;
						}
						default:
							break;
						}
					}
				} else {
					parsedFields[field] = nextToken(s, forLoader);
				}
			}
			if (readItemIds) {
				int count = Integer.parseInt(parsedFields[7]);
				itemIds = new String[count];
				for (int i = 0; i < count; i++) {
					itemIds[i] = nextToken(s, forLoader);
				}
			}
			return true;
		}
		ImageLoader.tokenStart = 0;
		ImageLoader.nextSepIndex = findSeparator(s, forLoader);
		ImageLoader.configValues = new String[8];
		for (int field = 0; field < 8; field++) {
			if (field == 6) {
				ImageLoader.configValues[field] = nextToken(s, forLoader);
				int slotCount = Integer.parseInt(ImageLoader.configValues[field]);
				ImageLoader.adEntries = new Vector[slotCount];
				for (int slot = 0; slot < slotCount; slot++) {
					int itemType = Integer.parseInt(nextToken(s, forLoader));
					Vector itemFields = new Vector();
					switch (itemType) {
					case 1:
						itemFields.addElement(Integer.toString(itemType));
						for (int i = 0; i < 3; i++) {
							itemFields.addElement(nextToken(s, forLoader));
						}
						ImageLoader.adEntries[slot] = new Vector();
						ImageLoader.adEntries[slot].addElement(itemFields);
						break;
					case 2:
						itemFields.addElement(Integer.toString(itemType));
						for (int i = 0; i < 3; i++) {
							itemFields.addElement(nextToken(s, forLoader));
						}
						ImageLoader.adEntries[slot] = new Vector();
						ImageLoader.adEntries[slot].addElement(itemFields);
						break;
					case 4: {
						itemFields.addElement(Integer.toString(itemType));
						int optionCount = 0;
						for (int i = 0; i < 4; i++) {
							if (i == 3) {
								optionCount = Integer.parseInt(nextToken(s, forLoader));
								itemFields.addElement(Integer.toString(optionCount));
							} else {
								itemFields.addElement(nextToken(s, forLoader));
							}
						}
						ImageLoader.adEntries[slot] = new Vector();
						ImageLoader.adEntries[slot].addElement(itemFields);
						if (optionCount > 0) {
							ImageLoader.offerOptions = new String[optionCount];
							for (int i = 0; i < optionCount; i++) {
								ImageLoader.offerOptions[i] = nextToken(s, forLoader);
							}
						}
						break;
					}
					default:
						break;
					}
				}
			} else {
				ImageLoader.configValues[field] = nextToken(s, forLoader);
			}
		}
		if (readItemIds) {
			int count = Integer.parseInt(ImageLoader.configValues[7]);
			ImageLoader.adIds = new String[count];
			for (int i = 0; i < count; i++) {
				ImageLoader.adIds[i] = nextToken(s, forLoader);
			}
		}
		return true;
	}

	/**
	 * Reads eight tokens into responseFields. Field 0 of -1 returns true at once and leaves the
	 * rest from the previous parse; otherwise the result is false only when field 5 is "0". A
	 * non-numeric field 0 throws.
	 */
	private boolean parseCampaignFields(String s) throws Exception {
		tokenStart = 0;
		nextSepIndex = findSeparator(s, false);
		for (int i = 0; i < 8; i++) {
			responseFields[i] = nextToken(s, false);
			if (i == 0 && Integer.parseInt(responseFields[i]) == -1) {
				return true;
			}
		}
		if (responseFields[5].equals("0")) {
			return false;
		}
		return true;
	}

	/**
	 * Sends a GET, or a POST when the body is non-empty, and returns the reply bytes; any status
	 * other than 200 throws IOException. Example with an announced length of 25000: the buffer
	 * starts at 10240, grows to 20480 and then 25000, and reading stops at 25000. With no length,
	 * it grows by 10240 whenever full until the stream ends, and the result is cut to the bytes
	 * read.
	 */
	public static synchronized byte[] httpRequest(String url, String body) throws Exception {
		HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
		if (!body.equals("")) {
			String contentLength = Integer.toString(body.length());
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", contentLength);
			OutputStream out = connection.openOutputStream();
			out.write(body.getBytes());
		} else {
			connection.setRequestMethod("GET");
		}
		int responseCode = connection.getResponseCode();
		if (responseCode != 200) {
			throw new IOException("HTTP response code: " + responseCode);
		}
		InputStream stream = connection.openInputStream();
		int length = (int) connection.getLength();
		boolean unknownLength = false;
		if (length <= 0) {
			length = 10240;
			unknownLength = true;
		}
		int read = 0;
		int total = 0;
		byte[] data = new byte[unknownLength ? length : Math.min(length, 10240)];
		while (read != -1) {
			if (!unknownLength && total == data.length && data.length < length) {
				// grow the buffer as the announced content actually arrives
				byte[] larger = new byte[Math.min(length, data.length + 10240)];
				System.arraycopy(data, 0, larger, 0, total);
				data = larger;
			}
			if ((read = stream.read(data, total, data.length - total)) > 0) {
				total += read;
			}
			if (unknownLength) {
				// grow the buffer while the length is not known
				if (total == data.length) {
					byte[] larger = new byte[data.length + 10240];
					System.arraycopy(data, 0, larger, 0, data.length);
					data = larger;
					length = 102400;
					continue;
				}
				length = data.length - total;
				continue;
			}
			if (total == length) {
				read = -1;
			}
		}
		if (stream != null) {
			stream.close();
		}
		if (connection != null) {
			connection.close();
		}
		if (total < data.length) {
			// only the bytes read, not the rest of the grown buffer
			byte[] exact = new byte[total];
			System.arraycopy(data, 0, exact, 0, total);
			data = exact;
		}
		return data;
	}

	/**
	 * Sends a GET with no body and decodes the reply as UTF-8.
	 */
	private synchronized String httpRequestText(String url) throws Exception {
		String text = "";
		byte[] data = httpRequest(url, "");
		if (data != null) {
			text = new String(data, "utf-8");
		}
		return text;
	}

	/**
	 * Sends the same request as httpRequest but returns a UTF-8 reader on the open connection;
	 * splitString reads and closes it.
	 */
	private static synchronized InputStreamReader httpOpenReader(String url, String body) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		if (body != null && !body.equals("")) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(body.length()));
			OutputStream out = connection.openOutputStream();
			out.write(body.getBytes());
		} else {
			connection.setRequestMethod("GET");
		}
		int responseCode = connection.getResponseCode();
		if (responseCode != 200) {
			throw new IOException("HTTP response code: " + responseCode);
		}
		InputStream stream = connection.openInputStream();
		return new InputStreamReader(stream, "UTF-8");
	}

	/**
	 * Sends an HTTP-style POST over a raw socket to hostPort and returns the body of a 200 reply.
	 * A socket is opened when needsConnect is set or none exists, then kept. Headers are read one
	 * character at a time until they end, then exactly Content-Length bytes follow through
	 * readFully in chunks of at most 10240; Content-Length: 42 reads 42 bytes. If the stream ends
	 * first, null is returned.
	 */
	public final synchronized byte[] socketRequest(String url, String body) throws Exception {
		try {
			// a new socket also needs its input streams below
			boolean connect = needsConnect || socket == null;
			if (connect) {
				socket = (SocketConnection) Connector.open("socket://" + hostPort, Connector.READ_WRITE, true);
				socketOut = socket.openDataOutputStream();
			}
			// The request text is the POST line, Host, a Content-Length of the body's character
			// count, a blank line and the body.
			String request = (body == null && body.equals("")
					? "POST " + url + " HTTP/1.1\r\nHost: " + hostPort
					: "POST " + url + " HTTP/1.1\r\nHost: " + hostPort + "\r\n" + "Content-Length: " + body.length())
					+ "\r\n\r\n" + body;
			byte[] bytes = request.getBytes();
			socketOut.write(bytes);
			socketOut.flush();
			if (connect) {
				socketIn = new DataInputStream(socket.openInputStream());
				socketReader = new InputStreamReader(socketIn);
				needsConnect = false;
			}
			int contentLength = 0;
			StringBuffer buffer = new StringBuffer(150000);
			int ch = 0;
			while (ch != -1) {
				ch = socketReader.read();
				buffer.append((char) ch);
				// headers are complete once an empty line was read
				if (buffer.toString().indexOf("\r\n\r\n") > 0) {
					Vector headers = split(buffer.toString(), "\r\n");
					for (int i = 0; i < headers.size(); i++) {
						if (headers.elementAt(i).toString().indexOf("Content-Length") >= 0) {
							String line = headers.elementAt(i).toString();
							// 15 is the length of the Content-Length: label, so the rest of the
							// line is trimmed and parsed.
							contentLength = Integer.valueOf(line.substring(line.indexOf("Content-Length:") + 15, line.length()).trim());
						}
					}
					// Only a first line containing both HTTP and 200 returns; otherwise reading
					// continues until the stream ends.
					if (headers.elementAt(0).toString().indexOf("HTTP") != -1
							&& headers.elementAt(0).toString().indexOf("200") != -1) {
						if (contentLength < 0) {
							throw new IOException("Invalid Content-Length: " + contentLength);
						}
						ByteArrayOutputStream content = new ByteArrayOutputStream();
						byte[] chunk = new byte[Math.min(contentLength, 10240)];
						int remaining = contentLength;
						while (remaining > 0) {
							int count = Math.min(remaining, chunk.length);
							socketIn.readFully(chunk, 0, count);
							content.write(chunk, 0, count);
							remaining -= count;
						}
						return content.toByteArray();
					}
				}
			}
			return null;
		} catch (InterruptedIOException e) {
			throw e;
		}
	}

	/**
	 * Splits at each delimiter match, starting the next search one character after the match, so
	 * with \r\n each later part begins with \n; a\r\nb gives a and \nb. Callers match with
	 * indexOf, which still finds header names. A trailing empty piece is not added, and null gives
	 * an empty Vector.
	 */
	private static Vector split(String s, String delimiter) {
		Vector parts = new Vector();
		if (s != null) {
			int start = 0;
			int found;
			while ((found = s.indexOf(delimiter, start)) != -1) {
				parts.addElement(s.substring(start, found));
				start = found + 1;
			}
			if (start < s.length()) {
				parts.addElement(s.substring(start));
			}
			return parts;
		}
		return parts;
	}

	/**
	 * Joins the parts with the separator and adds them as one record to the store for the media
	 * type and set. replace deletes the store first; otherwise the record is appended. Returns 5
	 * on a write or store error, else 0.
	 */
	public final synchronized byte saveMedia(boolean next, int mediaType, boolean replace, Vector parts) {
		String name = mediaStoreName(mediaType, next);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int i = 0;
		while (i < parts.size()) {
			try {
				if (i > 0) {
					stream.write("$*sep*$".getBytes("UTF-8"));
				}
				stream.write((byte[]) parts.elementAt(i));
				i++;
			} catch (IOException e) {
				return 5;
			}
		}
		RecordStore store = null;
		try {
			if (replace) {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (Exception e) {
				}
			}
			store = RecordStore.openRecordStore(name, true);
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Reads every record of the media store in the current set, inserting each at the front, so
	 * the Vector holds them in reverse enumeration order; a missing store gives an empty Vector.
	 */
	private synchronized Vector loadMediaRecords(int mediaType) {
		String name = mediaStoreName(mediaType, IASDK.v_2);
		Vector records = new Vector();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				records.insertElementAt(enumeration.nextRecord(), 0);
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return records;
	}

	/**
	 * Splits record number index at the separator, testing for a match only while more than seven
	 * bytes remain; after that the rest becomes the last part. Example: AA$*sep*$BB gives AA and
	 * BB. An index past the end gives an empty Vector.
	 */
	private static Vector splitRecordParts(Vector records, int index) {
		Vector parts = new Vector();
		if (index >= records.size()) {
			return parts;
		}
		byte[] data = (byte[]) records.elementAt(index);
		int count = 0;
		int pos = 0;
		int start = 0;
		while (pos < data.length) {
			if (pos + 7 < data.length) {
				if (data[pos] != 36 || data[pos + 1] != '*' || data[pos + 2] != 's' || data[pos + 3] != 'e'
						|| data[pos + 4] != 'p' || data[pos + 5] != '*' || data[pos + 6] != '$') {
					pos++;
					continue;
				}
			} else {
				pos = data.length;
			}
			byte[] part = new byte[pos - start];
			System.arraycopy(data, start, part, 0, pos - start);
			start = pos + 7;
			pos += 7;
			parts.insertElementAt(part, count);
			count++;
		}
		return parts;
	}

	/**
	 * Types 0 to 3 map to the start, first, game-over and last offering media stores with the set
	 * prefix; other types give "".
	 */
	private static String mediaStoreName(int mediaType, boolean next) {
		String name = "";
		String prefix = "cur_";
		if (next) {
			prefix = "next_";
		}
		switch (mediaType) {
		case 0:
			name = prefix + "IAStartOfferingMedia";
			break;
		case 1:
			name = prefix + "IAFirstOfferingMedia";
			break;
		case 2:
			name = prefix + "IAGameOverOfferingMedia";
			break;
		case 3:
			name = prefix + "IALastOfferingMedia";
			break;
		default:
			return name;
		}
		return name;
	}

	/**
	 * Writes n_3, v_2, m_3 and t_2 as one record in that order, which loadStatus must read in the
	 * same order; returns 5 on failure.
	 */
	public static synchronized byte saveStatus() {
		RecordStore store = null;
		byte result = 0;
		try {
			try {
				RecordStore.deleteRecordStore("IASDKstatus");
			} catch (Exception e) {
			}
			store = RecordStore.openRecordStore("IASDKstatus", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeInt(IASDK.n_3);
			out.writeBoolean(IASDK.v_2);
			out.writeInt(IASDK.m_3);
			out.writeBoolean(IASDK.t_2);
			out.close();
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				return 5;
			}
		}
		return result;
	}

	/**
	 * Reads the record saveMaxValues wrote (three ints, a boolean and a long) into the report
	 * values; a missing store returns 5 and leaves them as they were.
	 */
	private static synchronized byte loadMaxValues() {
		try {
			RecordStore store = RecordStore.openRecordStore("IAMaxValuesOffReport", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				byte[] data = enumeration.nextRecord();
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				try {
					reportPe = stream.readInt();
					reportLe = stream.readInt();
					reportSc = stream.readInt();
					sendFlag = stream.readBoolean();
					lastReportTime = stream.readLong();
				} catch (Exception e) {
					return 5;
				}
				stream.close();
			}
			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Writes savedPe, savedLe, savedSc, IASDK.r_2 and the current time, replacing the previous
	 * record.
	 */
	private static synchronized byte saveMaxValues() {
		RecordStore store = null;
		byte result = 0;
		try {
			try {
				RecordStore.deleteRecordStore("IAMaxValuesOffReport");
			} catch (Exception e) {
			}
			store = RecordStore.openRecordStore("IAMaxValuesOffReport", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeInt(savedPe);
			out.writeInt(savedLe);
			out.writeInt(savedSc);
			out.writeBoolean(IASDK.r_2);
			out.writeLong(System.currentTimeMillis());
			out.close();
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				return 5;
			}
		}
		return result;
	}

	/**
	 * Mode 2 writes bannerCount to the banner store; any other value writes emptyCount to the
	 * empty store. The store is replaced each time.
	 */
	private static synchronized byte saveUpdateStatus(int bannerMode) {
		RecordStore store = null;
		byte result = 0;
		try {
			try {
				if (bannerMode == 2) {
					RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
				} else {
					RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
				}
			} catch (Exception e) {
			}
			store = RecordStore.openRecordStore(bannerMode == 2 ? "IABannerUpdateStatusOffRep" : "IAEmptyUpdateStatusOffRep", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			if (bannerMode == 2) {
				out.writeInt(bannerCount);
			} else {
				out.writeInt(emptyCount);
			}
			out.close();
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				return 5;
			}
		}
		return result;
	}

	/**
	 * Reads the matching store into bannerUpdateCount or emptyUpdateCount; a missing store returns
	 * 5 and leaves the count unchanged.
	 */
	private static synchronized byte loadBannerAndEmptyStatus(int bannerMode) {
		try {
			RecordStore store = RecordStore.openRecordStore(bannerMode == 2 ? "IABannerUpdateStatusOffRep" : "IAEmptyUpdateStatusOffRep", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				byte[] data = enumeration.nextRecord();
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				try {
					if (bannerMode == 2) {
						bannerUpdateCount = stream.readInt();
					} else {
						emptyUpdateCount = stream.readInt();
					}
				} catch (Exception e) {
					return 5;
				}
				stream.close();
			}
			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Restores the four values saveStatus wrote; with no store, the current IASDK values stay and
	 * 5 is returned.
	 */
	private static synchronized byte loadStatus() {
		try {
			RecordStore store = RecordStore.openRecordStore("IASDKstatus", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				byte[] data = enumeration.nextRecord();
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				try {
					IASDK.n_3 = stream.readInt();
					IASDK.v_2 = stream.readBoolean();
					IASDK.m_3 = stream.readInt();
					IASDK.t_2 = stream.readBoolean();
				} catch (Exception e) {
					return 5;
				}
				stream.close();
			}
			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Builds the batch body: the start record, if any, then each queued entry from the last read
	 * to the first, joined with '~'. Timestamp-only entries are expanded with the start record's
	 * text before &d. Example: start X&ed=&d=100 and entry $*sep*$&d=200 give
	 * X&ed=&d=100~X&ed=&d=200. A read failure or empty store gives "".
	 */
	private static synchronized String loadOfflineReport(String startRecord) {
		String report = "";
		try {
			RecordStore store = RecordStore.openRecordStore("IAOfflineReport", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			String prefix = "";
			boolean first = true;
			byte[] record = null;
			// the records read are kept: MicroEmulator's previousRecord does not step back
			Vector records = new Vector();
			while (enumeration.hasNextElement()) {
				record = enumeration.nextRecord();
				records.addElement(record);
			}
			if (!startRecord.equals("")) {
				prefix = startRecord.substring(0, startRecord.indexOf("&d"));
				report = startRecord + "~";
			}
			// walk back from the last record, joining entries with '~'
			while (records.size() > 1 || first) {
				// Each later pass drops the last kept record and reads the one before it, so the
				// loop ends when one record remains.
				if (!first) {
					records.removeElementAt(records.size() - 1);
					record = (byte[]) records.lastElement();
				}
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
				try {
					String entry = stream.readUTF();
					if (first) {
						first = false;
					} else {
						report = report + "~";
					}
					if (entry.indexOf("$*sep*$") != -1) {
						report = report + prefix + entry.substring("$*sep*$".length());
					} else {
						report = report + entry;
					}
				} catch (Exception e) {
					return "";
				}
				stream.close();
			}
			store.closeRecordStore();
			return report;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Appends the deferred start request with an empty ed= and the current time as d=;
	 * loadStartReport returns the last record enumerated.
	 */
	private static synchronized byte saveStartReport(String report) {
		RecordStore store = null;
		byte result = 0;
		try {
			store = RecordStore.openRecordStore("IAStartOffReport", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeUTF(report + "&ed=&d=" + System.currentTimeMillis());
			out.close();
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				return 5;
			}
		}
		return result;
	}

	/**
	 * A missing or empty store gives "".
	 */
	private static synchronized String loadStartReport() {
		try {
			RecordStore store = RecordStore.openRecordStore("IAStartOffReport", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			byte[] record = null;
			while (enumeration.hasNextElement()) {
				record = enumeration.nextRecord();
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			String report;
			try {
				report = stream.readUTF();
			} catch (Exception e) {
				return "";
			}
			stream.close();
			store.closeRecordStore();
			return report;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Appends one entry to IAOfflineReport. timestampOnly on a non-empty queue stores only the
	 * separator and current time; otherwise the entry is the report plus /ed= and the record.
	 * Unless keepSession is set, the first s= up to and including its following slash is removed,
	 * so pe=1/d=9/s=77/oi=1 becomes pe=1/d=9/oi=1. With no slash after it, everything from s= is
	 * cut.
	 */
	private static synchronized byte saveOfflineReport(String report, String record, boolean timestampOnly, boolean keepSession) {
		RecordStore store = null;
		byte result = 0;
		try {
			int sessionStart;
			// drop the "s=" session parameter from reports stored while offline
			if (!timestampOnly && !keepSession && (sessionStart = report.indexOf("s=")) != -1) {
				String head = report.substring(0, sessionStart);
				String tail = report.substring(sessionStart);
				int slash = tail.indexOf("/");
				report = slash != -1 ? head + tail.substring(slash + 1) : head;
			}
			store = RecordStore.openRecordStore("IAOfflineReport", true);
			boolean empty = true;
			if (store.getNumRecords() > 0) {
				empty = false;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			if (!empty && timestampOnly) {
				out.writeUTF("$*sep*$&d=" + System.currentTimeMillis());
			} else {
				out.writeUTF(report + "/ed=" + record);
			}
			out.close();
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			result = 5;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				return 5;
			}
		}
		return result;
	}

	/**
	 * Runs after the server confirmed the batch. It deletes the queue, start record and counter
	 * stores, printing each failure, then zeroes the loaded counts.
	 */
	private void clearOfflineRecords() {
		try {
			RecordStore.deleteRecordStore("IAOfflineReport");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore.deleteRecordStore("IAStartOffReport");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore.deleteRecordStore("IABannerUpdateStatusOffRep");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore.deleteRecordStore("IAEmptyUpdateStatusOffRep");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore.deleteRecordStore("IAMaxValuesOffReport");
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetCounters();
	}

	private static void resetCounters() {
		reportPe = 0;
		reportLe = 0;
		reportSc = 0;
		bannerUpdateCount = 0;
		emptyUpdateCount = 0;
	}

	/**
	 * Parses a long with an optional leading +, or returns -1 on failure: +4471 gives 4471, while
	 * -1 gives -1 and is treated like invalid input by the prompts.
	 */
	private static long parseTimestamp(String s) {
		long value;
		try {
			if (!s.startsWith("+")) {
				value = Long.parseLong(s);
			} else {
				value = Long.parseLong(s.substring(1, s.length()));
			}
		} catch (Exception e) {
			value = -1L;
		}
		return value;
	}

	/**
	 * Report parameters: campaign and offering ids from parsedFields, s from reply field 0, and
	 * IASDK.f_3, g_2 and h_2 as pe, sc and le, with the given time as d. Mode 4 with a non-empty
	 * IASDK.t adds ni before d.
	 */
	private static String[] buildReportParams(String time) {
		if (IASDK.c_4 == 4 && IASDK.t != null && !IASDK.t.equals("")) {
			return new String[] { "cn", IASDK.n, "s", responseFields[0], "ca", parsedFields[0], "oi", parsedFields[1], "v", "18972", "pe",
					Integer.toString(IASDK.f_3), "sc", Integer.toString(IASDK.g_2), "le", Integer.toString(IASDK.h_2),
					"w", IASDK.q, "h", IASDK.r, "ni", IASDK.t, "d", time, "ci", IASDK.w };
		}
		return new String[] { "cn", IASDK.n, "s", responseFields[0], "ca", parsedFields[0], "oi", parsedFields[1], "v", "18972", "pe",
				Integer.toString(IASDK.f_3), "sc", Integer.toString(IASDK.g_2), "le", Integer.toString(IASDK.h_2), "w",
				IASDK.q, "h", IASDK.r, "d", time, "ci", IASDK.w };
	}
}
