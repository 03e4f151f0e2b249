package com.ixlerel.dev145147.app653116;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the system's part for the app under Robolectric: it starts the launcher activity, creates
 * the services the app binds, hands each service the intents the app started it with, and runs the
 * main looper, as a device would.
 */
final class AppSystem {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;

    AppSystem() {
        // Every track plays for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** The episodes the podcast feed at example.com lists; the network serves them while it runs. */
    final String[] episodes = {"One", "Two"};
    private HttpServer network;
    private ProxySelector defaultProxy;

    /** Stands in for the network: every http request goes to a local server that serves the feed. */
    void startNetwork() throws IOException {
        network = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        network.createContext("/podcast.xml", exchange -> {
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>");
            for (String episode : episodes) {
                feed.append("<item><title>Episode ").append(episode).append("</title><description>About ").append(episode)
                        .append("</description><enclosure url=\"http://example.com/").append(episode).append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        network.start();
        defaultProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, network.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    void stopNetwork() {
        ProxySelector.setDefault(defaultProxy);
        network.stop(0);
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /** Closes the screens a test launched, so that their receivers hear no later test's broadcasts. */
    void closeScreens() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.close();
            }
        }
    }

    /** Runs the main looper and every service the app started, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void settle() {
        for (int quiet = 0; quiet < 3; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; quiet = 0) {
                try {
                    Class<?> type = Class.forName(started.getComponent().getClassName());
                    if (IntentService.class.isAssignableFrom(type)) {
                        Robolectric.buildIntentService((Class<? extends IntentService>) type, started)
                                .create().handleIntent().destroy();
                    } else {
                        Service service = services.get(type);
                        if (service == null) {
                            service = Robolectric.buildService((Class<? extends Service>) type).create().get();
                            services.put(type, service);
                        }
                        service.onStartCommand(started, 0, 1);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
