/*
 * start() launches a long-lived child process whose argv[0] is the app's package name. It waits
 * until the kernel's cmdline file shows that name, then makes Robolectric report the child's pid
 * as the app's own. stop() must follow start(), because the process field is null until start()
 * has run.
 */
package com.zalrevio.core.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Test fixture: an app process whose /proc/<pid>/cmdline names the package, as on a device. */
public final class AppProcess {
    private static Process process;

    public static void start() throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // exec -a replaces argv[0] with the package name. cat blocks on its open stdin, so the
        // process stays alive until destroyed.
        process = new ProcessBuilder("bash", "-c", "exec -a " + name + " cat").start();
        String cmdline = "/proc/" + process.pid() + "/cmdline";
        // Polls up to 500 × 10 ms, or 5 s. cmdline separates arguments with NUL, so the file
        // should begin with the name followed by "\0".
        for (int i = 0; i < 500 && !new String(Files.readAllBytes(Paths.get(cmdline))).startsWith(name + "\0"); i++) {
            Thread.sleep(10);
        }
        // Process.myPid() now returns the child's pid, so code that reads /proc/<pid>/cmdline
        // finds the package name.
        ShadowProcess.setPid((int) process.pid());
    }

    public static void stop() {
        process.destroy();
    }
}
