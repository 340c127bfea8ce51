package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Writes the code coverage data of a build instrumented with the JaCoCo agent to "coverage.ec"
 * beside the performance logs. The agent is reached by reflection, so builds without it only log
 * that there is no coverage data.
 */
public final class GenerateCoverageReport {

    static final String COVERAGE_FILE = "coverage.ec";

    private GenerateCoverageReport() {
    }

    public static void write() {
        final byte[] data;
        try {
            final Class<?> rt = Class.forName("org.jacoco.agent.rt.RT");
            final Object agent = rt.getMethod("getAgent").invoke(null);
            // False means the execution data is read without resetting the agent, so each write
            // holds everything recorded since start.
            data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);
        } catch (ClassNotFoundException e) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "This build has no code coverage agent");
            return;
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Unable to read the code coverage data");
            return;
        }

        final File file = PerformanceLogger.getLogFile(COVERAGE_FILE);
        OutputStream out = null;
        try {
            // Not appending: each call replaces the previous coverage file with the latest data.
            out = new FileOutputStream(file, false);
            out.write(data);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Wrote code coverage data to %s", file);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Unable to write %s", file);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PERFORMANCE, e);
                }
            }
        }
    }
}
