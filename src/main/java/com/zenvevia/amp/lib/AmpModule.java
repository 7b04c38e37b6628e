package com.zenvevia.amp.lib;

import android.app.Application;

import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.AmpImageDownloader;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AmpModule extends AbstractModule {
    
    @Override
    protected void configure() {
        
        // Standard bindings go first, then the per-app bindings from configureCustom.
        configureStandard();
        configureCustom();
    }
    
    public void configureStandard() {
        bind(ServiceToTableMap.class).in(Singleton.class);
        bind(LoadingService.class).in(Singleton.class);
        bind(LoadingDelegate.class).to(LoadingActivity.class);
        bind(AbstractContentSyncer.class).to(ContentSyncer.class);
        bind(FlurryManager.class).in(Singleton.class);
        bind(SponsorService.class).in(Singleton.class);
        bind(AmpLocationManager.class).in(Singleton.class);
        bind(FriendFinderManager.class).in(Singleton.class);
        bind(BillingManager.class).in(Singleton.class);
        bind(EventService.class).to(EventManager.class);
    }
    
    /** 
     * Configures the custom bindings for an app.
     */
    public void configureCustom() {
        // Fills Factory's @Inject static navManager field. An override that drops this call leaves
        // Factory.getNavigationManager() returning null.
        requestStaticInjection(Factory.class);
        bind(ServiceManager.class).in(Singleton.class);
        bind(NavigationManager.class).to(NavigationManagerImpl.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    ImageLoader provideImageLoader(Provider<ImageLoaderConfiguration> providerForImageLoaderConfig) {
        // ImageLoader is a process-wide instance. It is initialised here once, because the
        // @Singleton provider runs only once.
        ImageLoader.getInstance().init(providerForImageLoaderConfig.get());
        return ImageLoader.getInstance();
    }

    @Provides
    @Singleton
    ImageLoaderConfiguration provideImageLoaderConfiguration(Application context, Provider<DisplayImageOptions> providerForDisplayOptions) {
        // Three download threads at priority NORM_PRIORITY-2 (5-2=3), so loads stay below normal
        // threads. The memory cache holds about 1,500,000 bytes (about 1.43 MB) before evicting
        // the least recently used images.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context) 
            .threadPoolSize(3) 
            .threadPriority(Thread.NORM_PRIORITY-2)
            .memoryCache(new LRULimitedMemoryCache(1500000)) 
            .imageDownloader(new AmpImageDownloader(context)) 
            .defaultDisplayImageOptions(providerForDisplayOptions.get()) 
          ; 
        ImageLoaderConfiguration config = builder.build();
        
        return config;
    }

    @Provides
    @Singleton
    DisplayImageOptions provideDisplayImageOptionsDefault() {
        // Sent to the downloader as the extra of every request that uses these default options.
        ImageParams params = new ImageParams(-1, -1, false);
        
        // Images are kept in memory, and the placeholder drawable is shown until the real image
        // arrives.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory() 
            .showStubImage(R.drawable.placeholder) 
            .extraForDownloader(params) 
            .build();
        
        return defaultOptions;
    }
}
