package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives a station screen under Robolectric as the app joins it: the stand-in stream server runs
 * on its port, the start screen opens the station, and the services the screen starts and binds
 * run through a ServicePump. Every media source plays for a minute in Robolectric's MediaPlayer.
 * The README's start command and the station tests share it.
 */
final class StationDriver {

    private static final List<ActivityController<? extends Activity>> opened =
            new ArrayList<ActivityController<? extends Activity>>();

    /** Holds the stand-in's port after serveNotFound, until close. */
    private static HttpServer notFound;

    final ServicePump services;
    final Activity screen;

    private StationDriver(ServicePump services, ActivityController<? extends Activity> controller) {
        this.services = services;
        this.screen = controller.get();
        opened.add(controller);
    }

    /** Starts the stand-in server and opens the station (simple class name) from the start screen. */
    static StationDriver open(String station) {
        onThePort(() -> StreamServerStub.start(StreamServerStub.DEFAULT_PORT));
        return openFromStartScreen(station);
    }

    /** Binds a server to the stand-in's port; the stations' arrays name it. */
    private interface PortUser {
        void bind() throws IOException;
    }

    /** Binds, waiting while another run on this machine holds the port for a while. */
    private static void onThePort(PortUser user) {
        for (int attempt = 1; ; attempt++) {
            try {
                user.bind();
                return;
            } catch (IOException e) {
                if (attempt == 60) {
                    throw new IllegalStateException("port " + StreamServerStub.DEFAULT_PORT, e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            }
        }
    }

    /** Opens the station from the start screen and lets its list load. */
    static StationDriver openFromStartScreen(String station) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ServicePump services = new ServicePump(launcher);
        services.answerBindsWith(AudioService.class);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = launcher.getListView();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + station)) {
                Shadows.shadowOf(list).performItemClick(i);
                Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
                StationDriver driver = new StationDriver(services,
                        Robolectric.buildActivity(activityClass(intent), intent).setup());
                driver.run();
                return driver;
            }
        }
        throw new IllegalArgumentException("The start screen lists no " + station);
    }

    /** Closes the opened screens and stops the stand-in server; a test's @After. */
    static void close() {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        StreamServerStub.stop();
        if (notFound != null) {
            notFound.stop(0);
            notFound = null;
        }
    }

    /**
     * Puts a server that answers every request with 404 in the stand-in's place: the streams'
     * status page and the playlist can't be had, and no other run's stand-in can take the port.
     */
    static void serveNotFound() {
        StreamServerStub.stop();
        onThePort(() -> notFound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                StreamServerStub.DEFAULT_PORT), 0));
        notFound.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        notFound.start();
    }

    /** Runs what the screen started and every task it posted. */
    void run() {
        services.run();
    }

    /** Runs until the condition holds (background work such as lookups) or 5 s pass. */
    boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    AudioService audio() {
        return services.service(AudioService.class);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    int trackCount() {
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    /** The row of the track, laid out. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    String rowTitle(int position) {
        return text(row(position), R.id.row_title);
    }

    String text(int viewId) {
        return text(screen.getWindow().getDecorView(), viewId);
    }

    static String text(View parent, int viewId) {
        TextView view = (TextView) parent.findViewById(viewId);
        return view == null ? null : view.getText().toString();
    }

    boolean isShown(int viewId) {
        View view = screen.findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Clicks a control of the screen and runs what it started. */
    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        run();
    }

    void clickTrack(int position) {
        row(position).performClick();
        run();
    }

    /** Picks an options-menu item and runs what it started. */
    void option(int itemId) {
        Shadows.shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /** Long-presses the track's row and picks the context-menu entry with that title. */
    boolean contextMenu(int position, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        String title = screen.getString(titleResId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                run();
                return true;
            }
        }
        return false;
    }

    Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Whether the last dialog the screen showed is a progress dialog it has not removed yet (a
     * lookup still running). Robolectric's removeDialog forgets a dialog without dismissing it.
     */
    boolean lookingUp() {
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Integer id = shadow.getLastShownDialogId();
        return id != null && shadow.getDialogById(id) instanceof ProgressDialog;
    }

    /** A shown text of the track info dialog (null while the dialog or that view is not shown). */
    String infoText(int viewId) {
        Dialog dialog = latestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(viewId) : null;
        return view != null && view.getVisibility() == View.VISIBLE
                ? text(dialog.getWindow().getDecorView(), viewId) : null;
    }

    /** A string or string array of the screen's own resources, by its name. */
    String string(String name) {
        return screen.getString(resource(name, "string"));
    }

    String[] strings(String name) {
        return screen.getResources().getStringArray(resource(name, "array"));
    }

    private int resource(String name, String type) {
        return screen.getResources().getIdentifier(name, type, screen.getPackageName());
    }

    String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text that the last ACTION_SEND the screen started shares. */
    String sharedText() {
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        return intent != null && Intent.ACTION_SEND.equals(intent.getAction())
                ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
