/*
 * A Runnable that makes a series of network requests chosen by IASDK.c_4 and several IASDK flags.
 * Each text response is parsed with parseOfferingResponse and stored with saveStateValue in slot
 * 6, 7, 8 or 9, and after a successful parse reportResults fetches and saves the images of each
 * entry. Each request goes through IASDK.a_14.socketRequest when IASDK.b_3 is 1, and through
 * CampaignWorker.httpRequest otherwise. Its URL comes from IASDK.a applied to a prefix plus
 * IASDK.i for response requests, or IASDK.j for image requests. On every exit, normal or by
 * exception, run sets IASDK.m_2, clears CampaignWorker.imageLoaderStarted and calls
 * IASDK.get_instance().a(1).
 */
package unnamed;

import InnerActiveSDK.IASDK;

import java.util.Vector;

public final class ImageLoader implements Runnable {
    /**
     * This and the four strings below hold the decoded body of the latest request made in their
     * branch, or "" when no bytes came back.
     */
    private String lastResponse;
    private String promoResponse;
    private String firstResponse;
    private String secondResponse;
    private String thirdResponse;
    private String fallbackResponse;
    private Vector pendingImages;
    /**
     * These three image buffers are overwritten by each fetch in reportResults and are not cleared
     * between calls; thumbnailBytes alone is reset for each entry.
     */
    private byte[] iconBytes = null;
    private byte[] bannerBytes = null;
    private byte[] thumbnailBytes = null;
    
    /**
     * Element 0 is sent as the "ca" value and element 6 is read as the entry count. After
     * clearState this is null, and any use of it then throws NullPointerException, which run's
     * catch handles.
     */
    public static String[] configValues = new String[8];
    /**
     * run makes one image request per element with the key "in"; after clearState it is null.
     */
    public static String[] adIds;
    /**
     * For each entry, element 0 is itself a Vector of strings that reportResults reads by
     * position.
     */
    public static Vector[] adEntries;
    public static String[] offerOptions;
    public static int tokenStart;
    public static int nextSepIndex;

    public void run() {
        try {
            // First branch: two requests with CampaignWorker.parsedFields[0] and order ids "-1"
            // then "0", saved to slots 8 and 7 and reported as types 2 and 1. Because the branch
            // requires IASDK.h_3 or not IASDK.i_3, the flag expression passed below is always true
            // here.
            if (IASDK.c_4 == 1 && (IASDK.h_3 || !IASDK.i_3)) {
                String[] params = buildParams(CampaignWorker.parsedFields[0], "-1");
                byte[] response1;
                // IASDK.b_3 picks the transport; both paths send an empty second argument.
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response1 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response1 = CampaignWorker.httpRequest(url, "");
                }
                // Defaults to "" so that the parse never receives null when the request returns
                // nothing.
                this.firstResponse = "";
                if (response1 != null) {
                    // A decoding failure throws, and run's catch handles it like any other error.
                    this.firstResponse = new String(response1, "UTF-8");
                }
                boolean success = IASDK.a_14.parseOfferingResponse(this.firstResponse, false, true);
                // reportResults runs only after a successful parse, while saveStateValue runs in
                // both cases.
                if (success) {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, this.firstResponse, 8);
                    reportResults(2, !IASDK.v_2 || IASDK.h_3 || !IASDK.i_3);
                } else {
                    // A failed parse still goes through saveStateValue for this slot, with an empty
                    // string in place of the body.
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, "", 8);
                }
                
                params = buildParams(CampaignWorker.parsedFields[0], "0");
                byte[] response2;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response2 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response2 = CampaignWorker.httpRequest(url, "");
                }
                this.secondResponse = "";
                if (response2 != null) {
                    this.secondResponse = new String(response2, "UTF-8");
                }
                success = IASDK.a_14.parseOfferingResponse(this.secondResponse, false, true);
                if (success) {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, this.secondResponse, 7);
                    reportResults(1, !IASDK.v_2 || IASDK.h_3 || !IASDK.i_3);
                } else {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, "", 7);
                }
                
            } else if (IASDK.c_4 == 1 && IASDK.u_2) {
                // This is the only request that passes true as the second argument of
                // parseOfferingResponse.
                String[] params = buildParams("0", "0");
                byte[] response1;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response1 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response1 = CampaignWorker.httpRequest(url, "");
                }
                // Second branch, reached only when IASDK.h_3 is false and IASDK.i_3 is true, so
                // every flag expression in it equals !IASDK.v_2. It sends ids "0","0" to slot 6 as
                // type 0, then fetches the ad images, then makes two requests with configValues[0]
                // for slots 8 and 7.
                this.lastResponse = "";
                if (response1 != null) {
                    this.lastResponse = new String(response1, "UTF-8");
                }
                boolean success = IASDK.a_14.parseOfferingResponse(this.lastResponse, true, true);
                if (success) {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, this.lastResponse, 6);
                    reportResults(0, !IASDK.v_2 || IASDK.h_3 || !IASDK.i_3);
                } else {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, "", 6);
                }
                
                // Load all ad images
                Vector images = new Vector();
                // Each fetch result, including null, is inserted at index i of a Vector of size i,
                // which appends it, so position i matches adIds[i].
                for (int i = 0; i < adIds.length; i++) {
                    String[] imageParams = new String[]{"cn", IASDK.n, 
                            "ca", configValues[0], 
                            "in", adIds[i],
                            "w", IASDK.q,
                            "h", IASDK.r};
                    byte[] imageData;
                    if (IASDK.b_3 == 1) {
                        IASDK.get_instance();
                        String url = IASDK.a(CampaignWorker.baseUrl + IASDK.j, imageParams, false);
                        imageData = IASDK.a_14.socketRequest(url, "");
                    } else {
                        IASDK.get_instance();
                        String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.j, imageParams, false);
                        imageData = CampaignWorker.httpRequest(url, "");
                    }
                    images.insertElementAt(imageData, i);
                }
                
                // With no ids, saveImages is not called at all. Its flag also leaves out the
                // !IASDK.i_3 term used everywhere else.
                if (adIds.length != 0) {
                    // With IASDK.h_3 false in this branch, this flag also reduces to !IASDK.v_2.
                    IASDK.a_14.saveImages(images, !IASDK.v_2 || IASDK.h_3);
                }
                
                // configValues[0] is read only at this point, after the first response of this
                // branch has been parsed.
                params = buildParams(configValues[0], "-1");
                byte[] response2;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response2 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response2 = CampaignWorker.httpRequest(url, "");
                }
                this.fallbackResponse = "";
                if (response2 != null) {
                    this.fallbackResponse = new String(response2, "UTF-8");
                }
                success = IASDK.a_14.parseOfferingResponse(this.fallbackResponse, false, true);
                if (success) {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, this.fallbackResponse, 8);
                    reportResults(2, !IASDK.v_2 || IASDK.h_3 || !IASDK.i_3);
                } else {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, "", 8);
                }
                
                params = buildParams(configValues[0], "0");
                byte[] response3;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response3 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response3 = CampaignWorker.httpRequest(url, "");
                }
                this.promoResponse = "";
                if (response3 != null) {
                    this.promoResponse = new String(response3, "UTF-8");
                }
                success = IASDK.a_14.parseOfferingResponse(this.promoResponse, false, true);
                if (success) {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, this.promoResponse, 7);
                    reportResults(1, !IASDK.v_2 || IASDK.h_3 || !IASDK.i_3);
                } else {
                    IASDK.a_14.saveStateValue(!IASDK.v_2 || IASDK.h_3 || !IASDK.i_3, "", 7);
                }
                
            } else if (IASDK.c_4 == 1 && !IASDK.u_2) {
                // Third branch: the same two requests as the first branch, but IASDK.v_2 is passed
                // unchanged as the flag.
                String[] params = buildParams(CampaignWorker.parsedFields[0], "-1");
                byte[] response1;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response1 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response1 = CampaignWorker.httpRequest(url, "");
                }
                this.firstResponse = "";
                if (response1 != null) {
                    this.firstResponse = new String(response1, "UTF-8");
                }
                boolean success = IASDK.a_14.parseOfferingResponse(this.firstResponse, false, true);
                if (success) {
                    IASDK.a_14.saveStateValue(IASDK.v_2, this.firstResponse, 8);
                    reportResults(2, IASDK.v_2);
                } else {
                    IASDK.a_14.saveStateValue(IASDK.v_2, "", 8);
                }
                
                params = buildParams(CampaignWorker.parsedFields[0], "0");
                byte[] response2;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response2 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response2 = CampaignWorker.httpRequest(url, "");
                }
                this.secondResponse = "";
                if (response2 != null) {
                    this.secondResponse = new String(response2, "UTF-8");
                }
                success = IASDK.a_14.parseOfferingResponse(this.secondResponse, false, true);
                if (success) {
                    IASDK.a_14.saveStateValue(IASDK.v_2, this.secondResponse, 7);
                    reportResults(1, IASDK.v_2);
                } else {
                    IASDK.a_14.saveStateValue(IASDK.v_2, "", 7);
                }
                
            } else if (IASDK.c_4 == 3) {
                // Fourth branch: one request with parsedFields[0] and parsedFields[1], saved to
                // slot 9 and reported as type 3. Any other value of IASDK.c_4 makes no request and
                // goes straight to the wrap-up below.
                String[] params = buildParams(CampaignWorker.parsedFields[0], CampaignWorker.parsedFields[1]);
                byte[] response1;
                if (IASDK.b_3 == 1) {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.baseUrl + IASDK.i, params, false);
                    response1 = IASDK.a_14.socketRequest(url, "");
                } else {
                    IASDK.get_instance();
                    String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.i, params, false);
                    response1 = CampaignWorker.httpRequest(url, "");
                }
                this.thirdResponse = "";
                if (response1 != null) {
                    this.thirdResponse = new String(response1, "UTF-8");
                }
                boolean success = IASDK.a_14.parseOfferingResponse(this.thirdResponse, false, true);
                if (success) {
                    IASDK.a_14.saveStateValue(IASDK.v_2, this.thirdResponse, 9);
                    reportResults(3, IASDK.v_2);
                } else {
                    IASDK.a_14.saveStateValue(IASDK.v_2, "", 9);
                }
            }
            
            IASDK.m_2 = true;
            // For IASDK.c_4 equal to 1, IASDK.n_3 counts up to 2 and is saved on each change. For
            // example, 0 becomes 1 and is saved, while 2 stays 2 and nothing is saved.
            if (IASDK.c_4 == 1 && IASDK.n_3 < 2) {
                IASDK.n_3++;
                CampaignWorker.saveStatus();
            }
            CampaignWorker.imageLoaderStarted = false;
            IASDK.get_instance().a(1);
            
        } catch (Exception e) {
            // The same wrap-up as the normal path, except that the counter is not advanced.
            IASDK.m_2 = true;
            CampaignWorker.imageLoaderStarted = false;
            IASDK.get_instance().a(1);
        }
    }

    /**
     * For each of the first configValues[6] entries, fetches its images and hands them to
     * saveMedia. Element 0 of the entry's first Vector is the type ("1" or "2"; others are
     * ignored), element 2 is the main image id and element 3 the extra id, with "-1" meaning none.
     */
    private void reportResults(int adType, boolean success) throws Exception {
        // Throws NumberFormatException if the value is not a decimal number. adEntries must also
        // hold at least this many elements; every exception here reaches run's catch and ends the
        // remaining requests.
        int adCount = Integer.parseInt(configValues[6]);
        boolean batchStarted = false;
        
        for (int i = 0; i < adCount; i++) {
            // an entry without an extra id sends no extra image, not the one before it
            thumbnailBytes = null;
            Vector adData = (Vector) adEntries[i].elementAt(0);
            
            // A value that is not numeric throws here; any number other than 1 or 2 skips the
            // entry.
            Integer entryType = Integer.valueOf((String) adData.elementAt(0));
            switch (entryType.intValue()) {
                case 1:
                    if (!adData.elementAt(2).equals("-1")) {
                        String[] imageParams = new String[]{"cn", IASDK.n, 
                                "ca", configValues[0], 
                                "ii", (String) adData.elementAt(2),
                                "w", IASDK.q,
                                "h", IASDK.r};
                        byte[] imageData;
                        if (IASDK.b_3 == 1) {
                            IASDK.get_instance();
                            String url = IASDK.a(CampaignWorker.baseUrl + IASDK.j, imageParams, false);
                            imageData = IASDK.a_14.socketRequest(url, "");
                        } else {
                            IASDK.get_instance();
                            String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.j, imageParams, false);
                            imageData = CampaignWorker.httpRequest(url, "");
                        }
                        // Null when the request returned nothing. The entry is then saved with its
                        // extra image only, or not saved at all.
                        iconBytes = imageData;
                        
                        if (!adData.elementAt(3).equals("-1")) {
                            imageParams = new String[]{"cn", IASDK.n, 
                                    "ca", configValues[0], 
                                    "ai", (String) adData.elementAt(3),
                                    "w", IASDK.q,
                                    "h", IASDK.r};
                            if (IASDK.b_3 == 1) {
                                IASDK.get_instance();
                                String url = IASDK.a(CampaignWorker.baseUrl + IASDK.j, imageParams, false);
                                imageData = IASDK.a_14.socketRequest(url, "");
                            } else {
                                IASDK.get_instance();
                                String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.j, imageParams, false);
                                imageData = CampaignWorker.httpRequest(url, "");
                            }
                            thumbnailBytes = imageData;
                        }
                        
                        // Main image first, extra image second. Example: with the main image
                        // missing and the extra present, the Vector holds one element.
                        if (iconBytes != null || thumbnailBytes != null) {
                            pendingImages = new Vector();
                            if (iconBytes != null) {
                                pendingImages.addElement(iconBytes);
                            }
                            if (thumbnailBytes != null) {
                                pendingImages.addElement(thumbnailBytes);
                            }
                            // Only the first entry saved is flagged true, so the receiver can tell
                            // where a new batch starts.
                            if (!batchStarted) {
                                IASDK.a_14.saveMedia(success, adType, true, pendingImages);
                            } else {
                                IASDK.a_14.saveMedia(success, adType, false, pendingImages);
                            }
                            batchStarted = true;
                        }
                    }
                    break;
                case 2:
                    // Case 2 always requests the main image by element 2.
                    String[] imageParams = new String[]{"cn", IASDK.n, 
                            "ca", configValues[0], 
                            "ii", (String) adData.elementAt(2),
                            "w", IASDK.q,
                            "h", IASDK.r};
                    byte[] imageData;
                    if (IASDK.b_3 == 1) {
                        IASDK.get_instance();
                        String url = IASDK.a(CampaignWorker.baseUrl + IASDK.j, imageParams, false);
                        imageData = IASDK.a_14.socketRequest(url, "");
                    } else {
                        IASDK.get_instance();
                        String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.j, imageParams, false);
                        imageData = CampaignWorker.httpRequest(url, "");
                    }
                    bannerBytes = imageData;
                    
                    if (!adData.elementAt(3).equals("-1")) {
                        imageParams = new String[]{"cn", IASDK.n, 
                                "ca", configValues[0], 
                                "ai", (String) adData.elementAt(3),
                                "w", IASDK.q,
                                "h", IASDK.r};
                        if (IASDK.b_3 == 1) {
                            IASDK.get_instance();
                            String url = IASDK.a(CampaignWorker.baseUrl + IASDK.j, imageParams, false);
                            imageData = IASDK.a_14.socketRequest(url, "");
                        } else {
                            IASDK.get_instance();
                            String url = IASDK.a(CampaignWorker.urlPrefix + IASDK.j, imageParams, false);
                            imageData = CampaignWorker.httpRequest(url, "");
                        }
                        thumbnailBytes = imageData;
                    }
                    
                    // Same packing and batch flag as case 1, with the banner as the first image.
                    if (bannerBytes != null || thumbnailBytes != null) {
                        pendingImages = new Vector();
                        if (bannerBytes != null) {
                            pendingImages.addElement(bannerBytes);
                        }
                        if (thumbnailBytes != null) {
                            pendingImages.addElement(thumbnailBytes);
                        }
                        if (!batchStarted) {
                            IASDK.a_14.saveMedia(success, adType, true, pendingImages);
                        } else {
                            IASDK.a_14.saveMedia(success, adType, false, pendingImages);
                        }
                        batchStarted = true;
                    }
                    break;
            }
        }
    }

    // Helper to build common parameter arrays
    private static String[] buildParams(String campaignId, String orderId) {
        // Alternating key and value strings, 16 in all. Each value is read from IASDK and
        // CampaignWorker fields at call time, so every request sees the current values.
        return new String[]{"cn", IASDK.n,
                "s", CampaignWorker.responseFields[0],
                "ca", campaignId,
                "oi", orderId,
                "v", "18972",
                "w", IASDK.q,
                "h", IASDK.r,
                "ci", IASDK.w};
    }
    
    /**
     * Only the four arrays are reset. configValues is created with 8 slots when the class loads,
     * but after this call it stays null until something assigns it again.
     */
    public static void clearState() {
        adIds = null;
        offerOptions = null;
        configValues = null;
        adEntries = null;
    }

    public ImageLoader() {
    }
}
