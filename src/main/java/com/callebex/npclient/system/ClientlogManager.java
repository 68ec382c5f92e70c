/*
 * Sets up a daily-rolling file log for the com.callebex.sendhelper logger and lets info write
 * messages to it. info writes nothing until startLogger has assigned the logger, and nothing at
 * all while DefaultNPParam.runonserver is set.
 */
package com.callebex.npclient.system;

import com.callebex.np.util.DefaultNPParam;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 客户端报文日志
 */
public class ClientlogManager {

    protected static DailyRollingFileAppender loggerappender = null;

    protected static Logger sendhelperlogger = null;

    /**
     * Writes to logs/npserver_client.log under the working directory. The file rolls daily with a
     * .yyyy-MM-dd suffix, and the com.callebex.sendhelper logger gets it at DEBUG.
     */
    public static void startLogger() {

        // Log4j pattern fields: date, then milliseconds since start left-aligned to 5, then level
        // left-aligned to 5, category, thread and NDC, and finally the message and a line break.
        PatternLayout layout = new PatternLayout("%d-%-5r %-5p [%c] (%t:%x) %m%n");
        File dir = new File(".");
        File logdir = new File(dir, "logs");
        logdir.mkdirs();
        File logfile = new File(logdir, "npserver_client.log");

        try {
            loggerappender = new DailyRollingFileAppender(layout, logfile.getAbsolutePath(), "'.'yyyy-MM-dd");
        } catch (IOException e) {
            Category.getInstance(ClientlogManager.class).error("error", e);
            loggerappender = null;
            // On failure the method returns before the logger is looked up, so info stays silent
            // if no earlier call succeeded.
            return;
        }
        sendhelperlogger = Logger.getLogger("com.callebex.sendhelper");
        // Each call adds a new appender, so calling startLogger twice writes every message twice.
        sendhelperlogger.addAppender(loggerappender);
        sendhelperlogger.setLevel(Level.DEBUG);
    }

    public static void info(String msg) {
        if (sendhelperlogger == null||DefaultNPParam.runonserver) {
            return;
        }
        sendhelperlogger.info(msg);
    }

}
