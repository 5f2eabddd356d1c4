/*
 * Holds fixed module version data and logs it as a framed banner.
 */
package com.calvirio.intsmart.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Version {
    /**
     * Maps named constants to digits; only getNumber is read, so declaration order does not
     * matter.
     */
    private enum numberEnum {
        ZERO(0),
        ONE(1),
        TWO(2),
        FOUR(4),
        THREE(3),
        FIVE(5),
        SIX(6),
        EIGHT(8),
        SEVEN(7),
        NINE(9);

        private int number;

        numberEnum(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    private enum stageEnum {
        ALPHA("Alpha"),
        BETA("Beta"),
        RC("RC"),
        RELEASE("Release");


        private String stageName;

        stageEnum(String stage) {
            this.stageName = stage;
        }

        public String getStageName() {
            return stageName;
        }
    }

    private static final Logger log = LogManager.getLogger(Version.class);

    /**
     * Shared static formatter used to check that the build date matches yyyyMMdd.
     */
    private static SimpleDateFormat buildDateFormat =  new SimpleDateFormat("yyyyMMdd");
    private String moudleName = "Intsmart";
    private String copyright = "Example .Inc";
    private String stage = "beta10";
    /**
     * Field initializers run before the constructor body, so the constructor can build the version
     * strings from these values.
     */
    private int major = numberEnum.THREE.getNumber();
    private int minor = numberEnum.ZERO.getNumber();
    private int revision = numberEnum.ZERO.getNumber();
    private String build = formatBuild("20250214");

    private String versionByCore;
    private String versionByInner;
    private String applicableVersion = "Shopweb1.7.0+";

    public static void main(String[] args) {
        printVersion();
    }

    public static void printVersion() {
        Version version = new Version();
        log.info("--------------------------------------------------------------------------------");
        log.info("|");
        log.info(String.format("|               version : %s", version.getVersionByCore()));
        log.info("|               Applicable Version : " + version.getApplicableVersion());
        log.info("|               @CopyRight : " + version.getCopyright());
        log.info("|");
        log.info("--------------------------------------------------------------------------------");
    }

    /**
     * With the current fields versionByCore is "Intsmart 3.0-beta10" and versionByInner is
     * "3.0.0".
     */
    public Version() {
        this.versionByCore = String.format("%s %s.%s-%s", moudleName, major, minor, stage);
        this.versionByInner = String.format("%s.%s.%s", major, minor, revision);
    }

    public String getApplicableVersion() {
        return applicableVersion;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getVersionByCore() {
        return versionByCore;
    }

    public String getVersionByInner() {
        return versionByInner;
    }

    /**
     * Parses the date only to validate it and returns the input unchanged either way; a bad date
     * just prints a stack trace.
     */
    private String formatBuild(String date){
        try {
            buildDateFormat.parse(date);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return date;
    }

}
