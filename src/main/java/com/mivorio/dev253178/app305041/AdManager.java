package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Static front for four ad groups, all created when the class loads and never replaced.
 */
public final class AdManager
{
   /**
    * Always false.
    */
   public static boolean isEnabled()
   {
      return false;
   }

   public static void prepare()
   {
   }

   static void initAll()
   {
      final AppOpenAds appOpenAdsCopy = appOpenAds;
      appOpenAdsCopy.init();
      final NativeAds nativeAdsCopy = nativeAds;
      nativeAdsCopy.init();
   }

   /**
    * Always false.
    */
   static boolean isLoaded()
   {
      return false;
   }

   /**
    * The ad is picked from the banner group. With none picked, nothing is shown and the result is
    * false.
    */
   public static boolean showInterstitial(Activity activity)
   {
      boolean didShow = false;
      final AdNetwork adCopy = currentAd();
      if (adCopy != null)
      {
         didShow = adCopy.showAd(activity);
      }
      return didShow;
   }

   /**
    * The scroll direction is always NONE. Returns false when no ad is picked.
    */
   public static boolean showBanner(Activity activity, ViewGroup container)
   {
      boolean didShow = false;
      final AdManager2 bannerAdsCopy = bannerAds;
      bannerAdsCopy.resetCutOffs();
      final ScrollDirection direction = ScrollDirection.NONE;;
      final AdManager2 bannersCopy = bannerAds;
      bannersCopy.resetCutOffs();
      final AdNetwork adCopy = currentAd();
      if (adCopy != null)
      {
         didShow = adCopy.showAdInGroup(activity, container, direction);
      }
      return didShow;
   }

   /**
    * Only the app-open and native groups are paused here.
    */
   static void pauseAll()
   {
      final AppOpenAds appOpenAdsCopy = appOpenAds;
      appOpenAdsCopy.pause();
      final NativeAds nativeAdsCopy = nativeAds;
      nativeAdsCopy.pause();
   }

   static void onBackPressed(Activity sourceActivity)
   {
      String message = "onBackPressed: " + sourceActivity;
      final AppOpenAds appOpenAdsCopy = appOpenAds;
      appOpenAdsCopy.onBackPressed();
      final NativeAds nativeAdsCopy = nativeAds;
      nativeAdsCopy.onBackPressed();
   }

   static void onActivityResumed(Activity sourceActivity)
   {
      String message = "onActivityResumed: " + sourceActivity;
      final InterstitialAds interstitialAdsCopy = interstitialAds;
      interstitialAdsCopy.onActivityResumed();
      final AdManager2 bannerAdsCopy = bannerAds;
      bannerAdsCopy.visitNetworks();
      final AppOpenAds appOpenAdsCopy = appOpenAds;
      appOpenAdsCopy.onActivityResumed();
      final NativeAds nativeAdsCopy = nativeAds;
      nativeAdsCopy.onActivityResumed();
   }

   /**
    * Each lifecycle method forwards to a fixed subset of groups. Not every group receives every
    * event.
    */
   static void onPause()
   {
      final InterstitialAds interstitialAdsCopy = interstitialAds;
      interstitialAdsCopy.onPause();
      final AdManager2 bannerAdsCopy = bannerAds;
      bannerAdsCopy.touchNetworks();
      final AppOpenAds appOpenAdsCopy = appOpenAds;
      appOpenAdsCopy.onPause();
      final NativeAds nativeAdsCopy = nativeAds;
      nativeAdsCopy.onPause();
   }

   /**
    * Only the interstitial and banner groups see onStop.
    */
   static void onStop()
   {
      final InterstitialAds interstitialAdsCopy = interstitialAds;
      interstitialAdsCopy.onStop();
      final AdManager2 bannerAdsCopy = bannerAds;
      bannerAdsCopy.pauseAll();
   }

   static void onDestroy()
   {
      final InterstitialAds interstitialAdsCopy = interstitialAds;
      interstitialAdsCopy.onDestroy();
      final AdManager2 bannerAdsCopy = bannerAds;
      bannerAdsCopy.pauseAll();
      final AppOpenAds appOpenAdsCopy = appOpenAds;
      appOpenAdsCopy.onDestroy();
      final NativeAds nativeAdsCopy = nativeAds;
      nativeAdsCopy.onDestroy();
   }

   /**
    * May return null, and both show methods check for it.
    */
   private static AdNetwork currentAd()
   {
      AdNetwork item;
      item = bannerAds.pickAd();
      ForwardingTag tag = ForwardingTagHolder.INSTANCE;
      return item;
   }
   private static AdManager2 bannerAds = new AdManager2();
   private static InterstitialAds interstitialAds = new InterstitialAds();
   private static AppOpenAds appOpenAds = new AppOpenAds();
   private static NativeAds nativeAds = new NativeAds();
}
