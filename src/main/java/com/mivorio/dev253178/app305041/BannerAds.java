/*
 * Chooses which ad network fills a banner, and keeps all of its state in static fields shared by
 * every instance. pickAd rolls a number from 0 to 99 and compares it with cumulative cut-offs
 * built from per-network percentages, filling in any missing share first. bindView instead walks a
 * fallback index and, when it finds a network, passes the view through ViewUtils.replaceView. Both
 * methods set this object as the network's callback and clear its adLoaded flag. pickAd and update
 * set the fallback index back to 0, and pauseAll and resumeAll forward lifecycle calls to
 * whichever networks have been created.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

import java.util.Random;

/**
 * Because every field is static, instances differ only in being the callback object that the
 * chosen network receives.
 */
final public class BannerAds implements ViewCallback {
    /**
     * Held false, so getPercentageStep is 1, pickAd gives the whole 100 to Millennial Media, and
     * every LeadBolt branch is skipped.
     */
    private static final boolean useLeadBolt = false;

    //whether or not we should abide preset percentages of ads.
    private static final boolean percentagesEnabled = true;

    /**
     * Networks are created lazily and stay null until first requested; pauseAll and resumeAll skip
     * the null ones.
     */
    private static AdMobNetwork adMobNetwork;
    private static MillennialMediaNetwork millennialNetwork;
    private static MobPartnerNetwork mobPartnerNetwork;
    private static DisabledAdNetwork disabledNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static DefaultViewFactory adZerkNetwork;
    private static EmptyAdNetwork emptyNetwork;
    private static AmazonNetwork amazonNetwork;

    /**
     * Shares out of 100 for each network; -1 means not yet set, and pickAd replaces the Millennial
     * share when the configured shares do not add up to 100.
     */
    private static int adMobPercentage = -1;
    private static int millennialPercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int adZerkPercentage = -1;
    private static int staticAdPercentage = -1;
    private static int leadBoltPercentage = -1;
    private static int adIQuityPercentage = -1;
    private static int amazonPercentage = -1;

    /**
     * Cumulative upper bounds for pickAd's 0 to 99 roll, so each network owns the range from the
     * previous cut-off up to its own; -1 means not computed.
     */
    private static int adMobCutOff = -1;
    private static int millennialCutOff = -1;
    private static int mobPartnerCutOff = -1;
    private static int adZerkCutOff = -1;
    private static int leadBoltCutOff = -1;
    private static int adIQuityCutOff = -1;
    private static int amazonCutOff = -1;
    private static int staticAdCutOff = -1;

    /**
     * Tells pickAd whether the cut-offs still need to be built; resetCutOffs clears it.
     */
    private static boolean cutOffsInitialized = false;
    private static boolean initialized;

    /**
     * Position in the fallback order. bindView raises it by one per call, and pickAd and update
     * reset it to 0.
     */
    private static int fallbackIndex;
    private static final int maxFallbackIndex;
    static {
        // With a step of 1 this is max(1, 7) = 7, so bindView searches indices up to 7.
        maxFallbackIndex = Math.max(BannerAds.getPercentageStep(), 7);
    }

    //disable cut-off cache
    static void resetCutOffs() {
        // The cut-offs are cleared only when initialized is set, but initialized always ends up
        // false.
        if (initialized) {
            cutOffsInitialized = false;
            adMobCutOff = -1;
            millennialCutOff = -1;
            mobPartnerCutOff = -1;
            adZerkCutOff = -1;
            leadBoltCutOff = -1;
            adIQuityCutOff = -1;
            amazonCutOff = -1;
            staticAdCutOff = -1;
        }

        initialized = false;
    }

    /**
     * Forwards onPause to each network created so far; networks that were never requested are null
     * and are skipped.
     */
    static void pauseAll() {
        if (adMobNetwork != null)
            adMobNetwork.onPause();
        if (millennialNetwork != null)
            millennialNetwork.onPause();
        if (mobPartnerNetwork != null)
            mobPartnerNetwork.onPause();
        if (disabledNetwork != null)
            disabledNetwork.onPause();
        if (leadBoltNetwork != null)
            leadBoltNetwork.onPause();
        if (adZerkNetwork != null)
            adZerkNetwork.onPause();
        if (emptyNetwork != null)
            emptyNetwork.onPause();
        if (amazonNetwork != null)
            amazonNetwork.onPause();
    }

    /**
     * Mirror of pauseAll: forwards onResume to each network that exists.
     */
    static void resumeAll() {
        if (adMobNetwork != null)
            adMobNetwork.onResume();
        if (millennialNetwork != null)
            millennialNetwork.onResume();
        if (mobPartnerNetwork != null)
            mobPartnerNetwork.onResume();
        if (disabledNetwork != null)
            disabledNetwork.onResume();
        if (leadBoltNetwork != null)
            leadBoltNetwork.onResume();
        if (adZerkNetwork != null)
            adZerkNetwork.onResume();
        if (emptyNetwork != null)
            emptyNetwork.onResume();
        if (amazonNetwork != null)
            amazonNetwork.onResume();
    }

    //only reads the existing networks; nothing is called on them
    static void visitNetworks() {
        if (adMobNetwork != null) { AdMobNetwork network = adMobNetwork; }
        if (millennialNetwork != null) { MillennialMediaNetwork network = millennialNetwork; }
        if (mobPartnerNetwork != null) { MobPartnerNetwork network = mobPartnerNetwork; }
        if (disabledNetwork != null) { DisabledAdNetwork network = disabledNetwork; }
        if (leadBoltNetwork != null) { LeadBoltNetwork network = leadBoltNetwork; }
        if (adZerkNetwork != null) { DefaultViewFactory network = adZerkNetwork; }
        if (emptyNetwork != null) { EmptyAdNetwork network = emptyNetwork; }
        if (amazonNetwork != null) { AmazonNetwork network = amazonNetwork; }
    }
    
    //only reads the existing networks; nothing is called on them
    static void touchNetworks() {
        if (adMobNetwork != null) { AdMobNetwork network = adMobNetwork; }
        if (millennialNetwork != null) { MillennialMediaNetwork network = millennialNetwork; }
        if (mobPartnerNetwork != null) { MobPartnerNetwork network = mobPartnerNetwork; }
        if (disabledNetwork != null) { DisabledAdNetwork network = disabledNetwork; }
        if (leadBoltNetwork != null) { LeadBoltNetwork network = leadBoltNetwork; }
        if (adZerkNetwork != null) { DefaultViewFactory network = adZerkNetwork; }
        if (emptyNetwork != null) { EmptyAdNetwork network = emptyNetwork; }
        if (amazonNetwork != null) { AmazonNetwork network = amazonNetwork; }
    }

    public BannerAds() {
    }
    
    /**
     * Number of networks that split the 100 percent: 1 now, 2 if LeadBolt were enabled.
     */
    private static int getPercentageStep() {
        return (useLeadBolt ? 2 : 1);
    }

    /**
     * Created on the first call and reused afterwards, so every BannerAds instance shares one
     * Millennial Media network.
     */
    private static AdNetwork getMillennialNetwork() {
        if (millennialNetwork == null) {
            millennialNetwork = new MillennialMediaNetwork("YOUR_MILLENNIAL_MEDIA_APP_ID");
        }
        return millennialNetwork;
    }

    /**
     * Same lazy creation as the Millennial getter, for the LeadBolt network.
     */
    private static AdNetwork getLeadBoltNetwork() {
        if (leadBoltNetwork == null) {
            leadBoltNetwork = new LeadBoltNetwork();
        }
        return leadBoltNetwork;
    }
    
    @Override
    public final void bindView(View view) {
        // A null view binds nothing and leaves fallbackIndex unchanged.
        if (view == null) return;

        AdNetwork ad = null;

        String startMessage = "getNextFallbackNetwork starting from: " + (fallbackIndex + 1);
        //only the stored index advances by one; the search continues on a local copy
        int index = ++fallbackIndex;
        // Trace: after a reset, calls with fallbackIndex 0 to 3 start the search at 1 to 4, reach
        // 4 and choose Millennial. From the fifth call on, the search starts at 5 or later, finds
        // nothing up to 7, and ad stays null.
        for (; index <= maxFallbackIndex; ++index) {
            if (index == 4) {
                ad = getMillennialNetwork();
                String chosenMessage = "chose Millennial Media, index: " + index;
                break;
            } else if (useLeadBolt && index == 4) {
                ad = getLeadBoltNetwork();
                String chosenMessage = "chose LeadBolt, index: " + index;
                break;
            }
        }

        // The network reports back to this instance and starts out marked as not loaded.
        if(ad != null) {
            ad.callback = this;
            ad.adLoaded = false;
        }

        if (ad != null) {
            // The network's width goes to ViewUtils.replaceView, and any view it returns is passed
            // to the network's isViewValid; with no network, the view is left untouched.
            View result = ViewUtils.replaceView(view, ad.getAdWidth());
            if(result != null) ad.isViewValid(result);
        }
    }
    
    //the order determines priority
    public final AdNetwork pickAd() {
        AdNetwork ad = null;

        if (percentagesEnabled) {
            // Uniform roll from 0 to 99, compared against the cumulative cut-offs below.
            int shot = new Random().nextInt(100);
            int total = 0;
            int step = getPercentageStep();

            // The configured shares are summed; an unset share contributes -1.
            int initial = total + millennialPercentage;
            total = useLeadBolt ? (initial + leadBoltPercentage) : initial;

            // First call: total is -1, and with a step of 1 the remainder is 0 and the dividend is
            // 100, so Millennial gets 100. Later calls see a total of 100 and skip this block.
            if (total != 100 && step > 0) {
                int remainder = 100 % step;
                int dividend = (step == 1) ? 100 : (100 / step);
                millennialPercentage = remainder + dividend;
                total += millennialPercentage;

                if (useLeadBolt) {
                    leadBoltPercentage = dividend + 0; total += leadBoltPercentage;
                }
            }

            // Cut-offs are running sums in priority order; with Millennial at 100,
            // millennialCutOff becomes 100.
            if (!cutOffsInitialized) {
                int cutOffInitial = 0;
                cutOffInitial += millennialPercentage;
                millennialCutOff = cutOffInitial;

                if (useLeadBolt) {
                    cutOffInitial += leadBoltPercentage;
                    leadBoltCutOff = cutOffInitial;
                }

                String adMobPercentageMessage = "initAdPercentages mAdMobPercentage: " + adMobPercentage;
                String millennialPercentageMessage = "initAdPercentages mMillennialMediaPercentage: " + millennialPercentage;
                String mobPartnerPercentageMessage = "initAdPercentages mMobPartnerPercentage: " + mobPartnerPercentage;
                String adZerkPercentageMessage = "initAdPercentages mAdZerkPercentage: " + adZerkPercentage;
                String leadBoltPercentageMessage = "initAdPercentages mLeadBoltPercentage: " + leadBoltPercentage;
                String adIQuityPercentageMessage = "initAdPercentages mAdIQuityPercentage: " + adIQuityPercentage;
                String amazonPercentageMessage = "initAdPercentages mAmazonPercentage: " + amazonPercentage;
                String staticAdPercentageMessage = "initAdPercentages mStaticAdPercentage: " + staticAdPercentage;
                String adMobCutOffMessage = "initAdPercentages mAdMobCutOff: " + adMobCutOff;
                String millennialCutOffMessage = "initAdPercentages mMillennialMediaCutOff: " + millennialCutOff;
                String mobPartnerCutOffMessage = "initAdPercentages mMobPartnerCutOff: " + mobPartnerCutOff;
                String adZerkCutOffMessage = "initAdPercentages mAdZerkCutOff: " + adZerkCutOff;
                String leadBoltCutOffMessage = "initAdPercentages mLeadBoltCutOff: " + leadBoltCutOff;
                String adIQuityCutOffMessage = "initAdPercentages mAdIQuityCutOff: " + adIQuityCutOff;
                String amazonCutOffMessage = "initAdPercentages mAmazonCutOff: " + amazonCutOff;
                String staticAdCutOffMessage = "initAdPercentages mStaticAdCutOff: " + staticAdCutOff;

            }

            // Any roll, for example 42, is below a cut-off of 100, so with these settings
            // Millennial is always chosen.
            if (shot < millennialCutOff) {
                ad = getMillennialNetwork();
            } else if (useLeadBolt) {
                if (shot < leadBoltCutOff) {
                    ad = getLeadBoltNetwork();
                }
            }
            
            // A network picked by percentage also resets fallbackIndex, so the next bindView
            // search starts again at index 1.
            if(ad != null) {
                ad.callback = this;
                ad.adLoaded = false;
                fallbackIndex = 0;
            }
        }

        return ad;
    }

    @Override
    public final void update() {
        String message = "resetting mCurrentFallbackIndex from " + fallbackIndex + " to 0";
        // The next bindView call starts its search from index 1 again.
        fallbackIndex = 0;
    }
}
