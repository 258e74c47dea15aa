/*
 * Drives the PAI channel-file handling through the app's startup and package broadcasts. A system
 * config package is installed in the shadow package manager with a receiver for the auto-install
 * config action and resources whose auto_install XML lists packages. The clock is then moved on
 * three seconds and the loopers idled, so the startup scan runs. A package-replaced broadcast for
 * the config package writes channel files, and a package-removed broadcast for a listed partner
 * deletes its file. deviceConfig prepares, before the app starts, the preinstall path property and
 * a region list pairing the partner with its channel file name.
 */
package com.coloros.exsystemservice.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Xml;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** PAI channel files: the config package found at boot, its update, the removal of a listed app. */
@RunWith(RobolectricTestRunner.class)
public class PaiChannelManagerTest {
    private static final String CONFIG_PKG = "com.example.paiconfig";
    private static final String PARTNER = "com.example.partner";
    private static final File REGION = new File("my_region");
    private static final File CHANNEL_DIR = new File("target/appchannel");
    private static final File CHANNEL = new File(CHANNEL_DIR, "partner_channel.txt");

    /** The app's start (boot phase 1000, before the test) reads the channel folder and the region list. */
    @BeforeClass
    public static void deviceConfig() throws Exception {
        SystemProperties.set("ro.preinstall.path", CHANNEL_DIR.getPath());
        CHANNEL_DIR.mkdirs();
        // Deleting any leftover channel file keeps an earlier run from making the removal check
        // pass by itself.
        CHANNEL.delete();
        File list = new File(REGION, "applist/channel_config.txt");
        list.getParentFile().mkdirs();
        // Each line of the region list is package:channelFileName, here one line for the partner.
        Files.write(list.toPath(), (PARTNER + ":" + CHANNEL.getName() + "\n").getBytes());
    }

    @AfterClass
    public static void cleanUp() {
        new File(REGION, "applist/channel_config.txt").delete();
        new File(REGION, "applist").delete();
        REGION.delete();
        CHANNEL.delete();
    }

    /** Resources of the config package with its auto_install list. */
    private static Resources configResources(Application app) {
        // The single entry names the partner, its channel file and the text to write into it,
        // which the update test reads back.
        return configResources(app, "<autoinstalls><backgroundautoinstall packageName=\"" + PARTNER + "\" channelfile=\"" + CHANNEL.getName()
                + "\" channelinfo=\"channel=partner\"/></autoinstalls>");
    }

    private static Resources configResources(Application app, String xml) {
        return new Resources(app.getAssets(), null, null) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Only the auto_install xml resource exists, under id 1; any other lookup gives 0,
                // Android's not-found id.
                return "auto_install".equals(name) && "xml".equals(type) ? 1 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(xml));
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    // XmlResourceParser extends both XmlPullParser and AttributeSet. The proxy
                    // sends a call to the pull parser when that parser implements the method's
                    // declaring type, and otherwise to the attribute view over the same parser.
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class},
                            (p, m, args) -> m.invoke(m.getDeclaringClass().isInstance(parser) ? parser : attrs, args));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static void installConfigPackage(ShadowPackageManager pm, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = CONFIG_PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CONFIG_PKG;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // sourceDir is where the config package's apk lies: the zip built in the first test, or a
        // /data/app path. Installing again with the same package name replaces the entry.
        info.applicationInfo.sourceDir = sourceDir;
        pm.installPackage(info);
    }

    @Test
    public void everyLineOfTheStubApkConfigGetsItsChannelFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File("target/pai_stub.apk");
        String[] pkgs = {"com.example.a", "com.example.b"};
        // The apk is a zip holding assets/config.txt, whose lines are path:package, and for each
        // path a file at assets/appchannel/ followed by that path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/config.txt"));
            zip.write(("target/pai_a.txt:" + pkgs[0] + "\ntarget/pai_b.txt:" + pkgs[1] + "\n").getBytes());
            for (String pkg : pkgs) {
                // charAt(12) is the last letter of com.example.a or com.example.b, giving
                // pai_a.txt and pai_b.txt.
                zip.putNextEntry(new ZipEntry("assets/appchannel/target/pai_" + pkg.charAt(12) + ".txt"));
                zip.write((pkg + "=1").getBytes());
            }
        }
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        installConfigPackage(pm, apk.getPath());
        ComponentName receiver = new ComponentName(CONFIG_PKG, CONFIG_PKG + ".AutoInstallReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter("android.autoinstalls.config.action.PLAY_AUTO_INSTALL"));
        // Here the XML entries carry only package names, with no channelfile or channelinfo
        // attributes, so the written content can only come from the apk's assets.
        ShadowPackageManager.resources.put(CONFIG_PKG, configResources(app, "<autoinstalls><backgroundautoinstall packageName=\""
                + pkgs[0] + "\"/><backgroundautoinstall packageName=\"" + pkgs[1] + "\"/></autoinstalls>"));
        // Advancing the clock lets any work the app posted with a delay of up to three seconds run
        // when the loopers are idled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        OppoAdditionalServiceTest.idleAll();

        // Reinstalls the config package with a /data/app source path, as an updated system app
        // would have, before the replaced broadcast.
        installConfigPackage(pm, "/data/app/" + CONFIG_PKG + "/base.apk");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + CONFIG_PKG)));
        OppoAdditionalServiceTest.idleAll();
        for (String pkg : pkgs) {
            File channel = new File("target/pai_" + pkg.charAt(12) + ".txt");
            // Each file must hold exactly what the apk stored for its path under
            // assets/appchannel.
            assertEquals(pkg + "=1", new String(Files.readAllBytes(channel.toPath())));
            channel.delete();
        }
        apk.delete();
    }

    @Test
    public void configPackageUpdateWritesChannelFilesAndRemovalDeletesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first so startup work already queued runs before this test's config package
        // exists.
        OppoAdditionalServiceTest.idleAll();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        installConfigPackage(pm, "/data/app/" + CONFIG_PKG + "/base.apk");
        ComponentName receiver = new ComponentName(CONFIG_PKG, CONFIG_PKG + ".AutoInstallReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter("android.autoinstalls.config.action.PLAY_AUTO_INSTALL"));
        ShadowPackageManager.resources.put(CONFIG_PKG, configResources(app));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        OppoAdditionalServiceTest.idleAll();
        // With the config package found, the startup scan sets this status property to 600; the
        // default 0 would mean it was never written.
        assertEquals(600, SystemProperties.getInt("persist.sys.pai.status", 0));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + CONFIG_PKG)));
        OppoAdditionalServiceTest.idleAll();
        // The replaced broadcast writes the config entry's channelinfo text into the partner's
        // channel file.
        assertEquals("channel=partner", new String(Files.readAllBytes(CHANNEL.toPath())));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PARTNER)));
        OppoAdditionalServiceTest.idleAll();
        // Removing the partner, which both the region list and the config name, deletes its
        // channel file.
        assertFalse(CHANNEL.exists());
    }
}
