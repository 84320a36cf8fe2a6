/*
 * Routes ad requests and activity lifecycle events to four static ad helpers: banner,
 * interstitial, app-open and native. Both show methods get their ad from the banner helper's
 * pickAd, so an interstitial request is served by whatever that helper returns. Each lifecycle
 * forwarder calls the helpers in a fixed order, and not every helper receives every event; for
 * example, onStop reaches only the interstitial and banner helpers. isEnabled and isLoaded always
 * report false.
 */
package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager
{
   public static boolean isEnabled()
   {
      return false;
   }

   public static void prepare()
   {
   }

   static void initAll()
   {
      appOpenAds.init();
      nativeAds.init();
   }

   static boolean isLoaded()
   {
      return false;
   }

   /**
    * Returns false when pickAd yields null; otherwise it returns whatever showAd reports.
    */
   public static boolean showInterstitial(Activity activity)
   {
      boolean didShow = false;
      final AdNetwork ad = currentAd();
      if (ad != null)
      {
         didShow = ad.showAd(activity);
      }
      return didShow;
   }

   public static boolean showBanner(Activity activity, ViewGroup container)
   {
      boolean didShow = false;
      // The banner helper's cut-offs are reset before an ad is picked, and the scroll direction
      // passed on is always NONE.
      bannerAds.resetCutOffs();
      final ScrollDirection direction = ScrollDirection.NONE;
      bannerAds.resetCutOffs();
      final AdNetwork ad = currentAd();
      if (ad != null)
      {
         didShow = ad.showAdInGroup(activity, container, direction);
      }
      return didShow;
   }

   static void pauseAll()
   {
      appOpenAds.pause();
      nativeAds.pause();
   }

   /**
    * Only the app-open and native helpers get back presses.
    */
   static void onBackPressed(Activity sourceActivity)
   {
      String message = "onBackPressed: " + sourceActivity;
      appOpenAds.onBackPressed();
      nativeAds.onBackPressed();
   }

   static void onActivityResumed(Activity sourceActivity)
   {
      String message = "onActivityResumed: " + sourceActivity;
      interstitialAds.onActivityResumed();
      bannerAds.visitNetworks();
      appOpenAds.onActivityResumed();
      nativeAds.onActivityResumed();
   }

   static void onPause()
   {
      interstitialAds.onPause();
      bannerAds.touchNetworks();
      appOpenAds.onPause();
      nativeAds.onPause();
   }

   static void onStop()
   {
      interstitialAds.onStop();
      bannerAds.pauseAll();
   }

   static void onDestroy()
   {
      interstitialAds.onDestroy();
      bannerAds.pauseAll();
      appOpenAds.onDestroy();
      nativeAds.onDestroy();
   }

   /**
    * A null return means nothing can be shown, and both show methods then return false.
    */
   private static AdNetwork currentAd()
   {
      AdNetwork item;
      item = bannerAds.pickAd();
      ForwardingTag tag = ForwardingTagHolder.INSTANCE;
      return item;
   }
   private static BannerAds bannerAds = new BannerAds();
   private static InterstitialAds interstitialAds = new InterstitialAds();
   private static AppOpenAds appOpenAds = new AppOpenAds();
   private static NativeAds nativeAds = new NativeAds();
}
