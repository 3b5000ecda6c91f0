/*
 * Finds certificates stored on the device under NPKI, GPKI and other folder trees, and narrows the
 * results with static filters. The storage root is external storage when it is mounted and the
 * app's data directory otherwise. initDir may first create the expected issuer and class folders,
 * depending on RSKSWCertManager.getMakeFullCaDir(). NPKI scanning walks each issuer folder from
 * getIssuerList into its user folder and reads each subfolder's signCert.der, while GPKI scanning
 * reads *_sig.cer files from class2 and then class1. No state is kept between calls.
 */
package com.dalleria.crypto;

import android.content.Context;
import android.os.Environment;

import com.dalleria.ksw.RSKSWCertManager;
import com.dalleria.ksw.RSKSWCertificate;
import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWLog;
import com.dalleria.ksw.RSKSWUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class KSCertificateLoader implements KSCertificateDirectory {

    // required 내용이 없을시는 원본 돌려주기
    public static ArrayList<RSKSWCertificate> cnCertFilter(ArrayList<RSKSWCertificate> certificates, String[] required) throws RSKSWException {
        // The array overload returns the caller's own list object, not a copy, when required is
        // null or empty. Matching compares getIssuerNameOnly() with each entry through
        // toLowerCase, and certificate order is kept. A certificate that matches two entries, such
        // as "KICA" and "kica", is added twice.
        if (required == null || required.length == 0)
            return certificates;

        ArrayList<RSKSWCertificate> filtered = new ArrayList<RSKSWCertificate>();
        int size = certificates.size();
        for (int i = 0; i < size; i++) {
            RSKSWCertificate item = certificates.get(i);
            for (int j = 0; j < required.length; j++) {
                if (item.getIssuerNameOnly().toLowerCase().equals(required[j].toLowerCase()))  {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    /**
     * Unlike the array overload, a null or empty required string yields an empty list rather than
     * the input. required is a "|"-separated list: "yessign|KICA" becomes two names, and each is
     * compared with getIssuerNameOnly() ignoring case.
     */
    public static Iterable<RSKSWCertificate> cnCertFilter(Iterable<RSKSWCertificate> certificates, String required) {
        ArrayList<RSKSWCertificate> result = new ArrayList<RSKSWCertificate>();
        if ("".equals(required))
            return result;
        if (required == null)
            return result;

        // String.split drops trailing empty strings, so "|" gives a zero-length array and an empty
        // result, while "KICA|" gives just ["KICA"].
        String[] arrCns = required.split("\\|");

        if ((arrCns == null) || (arrCns.length == 0))
            return result;

        for (RSKSWCertificate certificate : certificates) {
            for (String cn : arrCns) {
                if (certificate.getIssuerNameOnly().toLowerCase().equals(cn.toLowerCase()))
                    result.add(certificate);
            }
        }
        return result;
    }

    /**
     * Same contract as the array cnCertFilter, but it compares the full issuer DN from
     * getIssuerDn(), ignoring case. Each required entry must therefore be a whole DN string, not a
     * short issuer name.
     */
    public static ArrayList<RSKSWCertificate> issuerCertFilter(ArrayList<RSKSWCertificate> certificates, String[] required) {
        // required 내용이 없을시는 원본 돌려주기
        if (required == null || required.length == 0)
            return certificates;

        ArrayList<RSKSWCertificate> filtered = new ArrayList<RSKSWCertificate>();
        for (RSKSWCertificate item : certificates) {
            for (String required1 : required) {
                if (item.getIssuerDn().toLowerCase().equals(required1.toLowerCase()))
                    filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Keeps certificates whose getPolicyOID() equals one of the required strings, ignoring case. A
     * null or empty required returns the input list itself, and duplicate required entries add a
     * certificate more than once.
     */
    public static ArrayList<RSKSWCertificate> policyOidCertFilter(ArrayList<RSKSWCertificate> certificates, String[] required) {
        // required 내용이 없을시는 원본 돌려주기
        if (required == null || required.length == 0)
            return certificates;

        ArrayList<RSKSWCertificate> filtered = new ArrayList<RSKSWCertificate>();
        for (RSKSWCertificate item : certificates) {
            for (String required1 : required) {
                if (item.getPolicyOID().toLowerCase().equals(required1.toLowerCase()))
                    filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Keeps only certificates whose isExpired() returns 0 or more and drops those that return a
     * negative value. Input order is kept and the input list is not changed.
     */
    public static ArrayList<RSKSWCertificate> FilterByExpiredTime(Iterable<RSKSWCertificate> certificates) {
        ArrayList<RSKSWCertificate> filtered = new ArrayList<RSKSWCertificate>();
        for (RSKSWCertificate certificate : certificates) {
            if (certificate.isExpired() > -1) {
                filtered.add(certificate);
            }
        }
        return filtered;
    }

    /**
     * Keeps certificates whose isLocalBio() equals required: true keeps only local-bio
     * certificates and false keeps only the others. Each certificate appears in the result at most
     * once.
     */
    public static ArrayList<RSKSWCertificate> FilterByBioPin(Iterable<RSKSWCertificate> certificates, boolean required) {
        ArrayList<RSKSWCertificate> filtered = new ArrayList<RSKSWCertificate>();
        for (RSKSWCertificate certificate : certificates) {
            if (required && certificate.isLocalBio())
                filtered.add(certificate);
            else if (!required && !certificate.isLocalBio())
                filtered.add(certificate);
        }
        return filtered;
    }

    //루트인증서 리스트를 로딩하는 함수
    public static ArrayList<RSKSWCertificate> getRootCertificateList(Context context) {
        // Scans root + "/NPKI/<issuer>" for each issuer name and adds at most one signCert.der per
        // issuer, in getIssuerList order. Issuers without a readable file are skipped.
        // getCACertificateList runs the same steps.
        ArrayList<RSKSWCertificate> derCerts = new ArrayList<RSKSWCertificate>();
        String[] array = getIssuerList();

        String path_AllCA = makePath(getDefaultStorageRoot(context), "NPKI");

        initDir(context);

        for (String s : array) {
            RSKSWCertificate certificate = scanCACertDir(path_AllCA + "/" + s);
            if (certificate != null)
                derCerts.add(certificate);
        }
        return derCerts;
    }

    public static ArrayList<RSKSWCertificate> getCACertificateList(Context context) {
        ArrayList<RSKSWCertificate> derCerts = new ArrayList<RSKSWCertificate>();
        String[] array = getIssuerList();

        String path_AllCA = makePath(getDefaultStorageRoot(context), "NPKI");

        initDir(context);
        // 기관이름 root directory 에서 signCert를 읽어옴
        for (String s : array) {
            RSKSWCertificate certificate = scanCACertDir(path_AllCA + "/" + s);
            if (certificate != null)
                derCerts.add(certificate);
        }
        return derCerts;
    }

    /**
     * Returns null when path has no signCert.der, or when reading or parsing it fails. Failures
     * are only printed, not thrown.
     */
    private static RSKSWCertificate scanCACertDir(String path) {
        String certPath;
        byte[] bytCert = null;
        RSKSWCertificate certificate = null;

        certPath = path + "/signCert.der";
        if (new File(certPath).exists()) {
            try { bytCert = RSKSWUtils.readFile(certPath); } catch (IOException e) { e.printStackTrace(); }
            try { certificate = new RSKSWCertificate(bytCert, path, certPath, "null"); } catch (RSKSWException e) { e.printStackTrace(); }
        }

        return certificate;
    }

    /**
     * Reads each file in orgPath whose name contains "_sig.cer" and pairs it with a key path made
     * by replacing "_sig.cer" with "_sig.key" across the whole path, so "/x/class2/abc_sig.cer"
     * gives "/x/class2/abc_sig.key". A missing folder gives an empty Vector. A path whose list()
     * returns null, such as a plain file, throws Exception, which getCertificateList catches.
     * Files that fail to read or parse are dropped silently.
     */
    private static Vector<RSKSWCertificate> scanGpkiUserCertDir(String orgPath) throws Exception {
        File orgDir;

        orgDir = new File(orgPath);

        Vector<RSKSWCertificate> userCerts = new Vector<RSKSWCertificate>();

        if (orgDir.exists()) {
            String[] certFiles = orgDir.list();
            if (certFiles == null)
                throw new Exception();

            for (String certFile : certFiles) {
                if (certFile.indexOf("_sig.cer") != -1) {
                    String certPath = orgPath + "/" + certFile;
                    String keyPath = certPath.replace("_sig.cer", "_sig.key");
                    byte[] bytCert;

                    try {
                        bytCert = RSKSWUtils.readFile(certPath);
                        RSKSWCertificate certificate = new RSKSWCertificate(bytCert, orgPath, certPath, keyPath);
                        userCerts.addElement(certificate);
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        return userCerts;
    }

    /**
     * Does nothing unless RSKSWCertManager.getMakeFullCaDir() is true. Otherwise it creates
     * basePath/NPKI/<issuer> for every name in getIssuerList, plus GPKI/Certificate/class1 and
     * class2. Results of mkdirs are not checked.
     */
    public static void initDir(String basePath, Context context)
    {
        if (!RSKSWCertManager.getMakeFullCaDir())
            return;

        File baseFullCA ;
        baseFullCA = new File(basePath + "/NPKI");
        if (!baseFullCA.exists())
            baseFullCA.mkdirs();

        for (String issuer : getIssuerList()) {
            baseFullCA = new File(basePath + "/NPKI/" + issuer);
            if (!baseFullCA.exists())
                baseFullCA.mkdirs();
        }

        baseFullCA = new File(basePath + "/GPKI");
        if(!baseFullCA.exists())
            baseFullCA.mkdirs();

        baseFullCA = new File(basePath + "/GPKI/Certificate");
        if(!baseFullCA.exists())
            baseFullCA.mkdirs();

        baseFullCA = new File(basePath + "/GPKI/Certificate/class1");
        if(!baseFullCA.exists())
            baseFullCA.mkdirs();

        baseFullCA = new File(basePath + "/GPKI/Certificate/class2");
        if(!baseFullCA.exists())
            baseFullCA.mkdirs();

    }

    /**
     * subPath is made to begin and end with "/", so "certs" becomes "/certs/" and "/" stays "/".
     * Only the exact value Environment.MEDIA_MOUNTED selects external storage. Any other value,
     * including "app" used below, selects the app's data directory.
     */
    public static String getAbsolutePath(String mounted, String subPath, Context context)
    {
        if (!subPath.endsWith("/"))
            subPath = subPath + "/";
        if (!subPath.startsWith("/"))
            subPath = "/" + subPath;

        if (!Environment.MEDIA_MOUNTED.equals(mounted)) {
            return context.getApplicationInfo().dataDir + subPath;
        } else {
            File app_dir = Environment.getExternalStorageDirectory();
            return app_dir.getPath() + subPath;
        }
    }

    /**
     * Returns the chosen root with a trailing "/". The NPKI branch of getCertificateList relies on
     * this slash when it appends "NPKI" directly.
     */
    public static String getAbsolutePath(String mounted, Context context)
    {
        return getAbsolutePath(mounted, "/", context);
    }

    public static Iterable<RSKSWCertificate> getNPKICerts(Context context, ArrayList<String> path) throws RSKSWException, IOException {
        return getCertificateList(context, path, "NPKI");
    }

    public static Iterable<RSKSWCertificate> getGPKICerts(Context context, ArrayList<String> path) throws RSKSWException, IOException {
        return getCertificateList(context, path, "GPKI");
    }

    /**
     * Each path is treated as a parent of certificate folders, and every direct subfolder with a
     * non-empty signCert.der becomes a certificate whose folder argument ends in "/". Unlike
     * scanCertDir, no format or issuer-path check is applied. An RSKSWException is logged and
     * skipped, but an IOException from reading stops the whole scan.
     */
    public static Iterable<RSKSWCertificate> getPrivateCerts(ArrayList<String> list) throws IOException {
        List<RSKSWCertificate> privateCerts = new ArrayList<RSKSWCertificate>();
        for (String path : list) {
            String[] folders = new File(path).list();

            // A missing or empty path is skipped; the other paths are still scanned.
            if (folders == null || folders.length == 0) {
                continue;
            }
            // all folders in path
            for (String folder : folders) {
                File f = new File(path + "/" + folder);
                if (f.isDirectory()) {
                    String certPath = path + "/" + folder + "/signCert.der";
                    File cert = new File(certPath);
                    if (cert.exists()) {
                        byte[] bytCert;

                        try {
                            bytCert = RSKSWUtils.readFile(certPath);
                            if (bytCert != null && bytCert.length != 0) {
                                RSKSWCertificate certificate = new RSKSWCertificate(bytCert, path + "/" + folder + "/");
                                privateCerts.add(certificate);
                            }
                        } catch (RSKSWException e) {
                            RSKSWLog.printStackTrace(e);
                        }
                    }
                }
            }
        }
        return privateCerts;
    }

    /**
     * getAbsolutePath("app", ...) always resolves to the data directory plus "/", and subPath is
     * appended right after that slash. With a data directory of "/data/data/pkg" and subPath
     * "certs", the GPKI tree is searched under "/data/data/pkg/certs".
     */
    public static Iterable<RSKSWCertificate> getCertificateListfromAppWithGpki(Context context, String subPath) throws RSKSWException, IOException {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(getAbsolutePath("app", context) + subPath);
        return getGPKICerts(context, paths);
    }

    /**
     * Looks for a child named "user" in any letter case. If none exists or orgPath is missing, it
     * falls back to orgPath + "/USER" even when that folder does not exist. When several names
     * match, such as "user" and "USER", the last one that list() returns wins.
     */
    public static String getUserPathFromOrgPath(String orgPath)
    {
        File orgCaDir = new File(orgPath);

        String userpath = null;
        if (orgCaDir.exists())
        {
            if (orgCaDir.list() != null && orgCaDir.list().length > 0)
            {
                for (String dirname : orgCaDir.list())
                {
                    if (dirname.equalsIgnoreCase("user"))
                    {
                        userpath = orgCaDir + "/" + dirname;
                    }
                }
            }
        }
        if (userpath == null)
            userpath = orgPath + "/USER";
        return userpath;
    }

    public static Iterable<RSKSWCertificate> getCertificateList(Context context, ArrayList<String> path, String setting_type) throws RSKSWException, IOException {
        List<RSKSWCertificate> derCerts = new ArrayList<RSKSWCertificate>();

        // scan NPKI
        if (setting_type.equals("NPKI")) {
            // p is joined to "NPKI" with no separator, so each base path must already end with
            // "/", as getAbsolutePath returns it. With "/data/app/", the first issuer gives
            // "/data/app/NPKI/KISA".
            for (String p : path) {
                initDir(p, context);
                for (String s : getIssuerList()) {
                    // scanCertDir returns null for a missing or empty user folder, and the next
                    // check skips it.
                    List<RSKSWCertificate> listCerts = scanCertDir(getUserPathFromOrgPath(p + setting_type + "/" + s));
                    if (listCerts == null)
                        continue;

                    for (RSKSWCertificate item : listCerts)
                        derCerts.add(item);
                }
            }
        }
        // scan GPKI
        else if (setting_type.equals("GPKI")) {
            // All certificate under GPKI(dept name) directory
            for (String p : path) {
                initDir(p, context);

                // Both class folders are scanned in one try, class2 first, so class2 certificates
                // come before class1 ones. If listing class2 throws, class1 for the same base path
                // is not read. Only certificates passing isValidFormat() are kept.
                try {
                    List<RSKSWCertificate> userCertList_Class2 = scanGpkiUserCertDir(p + "/" + setting_type + "/Certificate/class2");
                    if (userCertList_Class2 != null) {
                        for (RSKSWCertificate certificate : userCertList_Class2) {
                            if (certificate.isValidFormat())
                                derCerts.add(certificate);
                        }
                    }
                    List<RSKSWCertificate> userCertList_Class1 = scanGpkiUserCertDir(p +"/"+setting_type+"/Certificate/class1");
                    if (userCertList_Class1 != null) {
                        for (RSKSWCertificate certificate : userCertList_Class1) {
                            if (certificate.isValidFormat())
                                derCerts.add(certificate);
                        }
                    }
                } catch (Exception e) {
                    // unreadable directory: skip this path
                }
            }
        }

        // Any setting_type other than "NPKI" or "GPKI", compared case-sensitively, returns an
        // empty list.
        return derCerts;
    }

    /**
     * Copies any Iterable into a new ArrayList in iteration order. This lets the ArrayList-only
     * filters take results from getCertificateList and similar methods.
     */
    public static ArrayList<RSKSWCertificate> IterableToList(Iterable<RSKSWCertificate> list)
    {
        ArrayList<RSKSWCertificate> resultList = new ArrayList<RSKSWCertificate>();
        // Accepts null, giving an empty list.
        if (list == null)
            return resultList;

        for (RSKSWCertificate item : list)
            resultList.add(item);
        
        return resultList;
    }

    /**
     * A fresh array is built on each call, so callers may change it freely. Its order fixes the
     * order in which issuer folders are created and scanned.
     */
    public static String[] getIssuerList() {
        return new String[] { "KISA", "yessign", "SignKorea", "KICA", "CrossCert", "TradeSign", "NCASign", "INIPASS" };
    }

    /**
     * Returns null, not an empty list, when the folder is missing or lists nothing. It returns an
     * empty list when the folder has entries but none qualify. Each subfolder's signCert.der must
     * be non-empty and pass both isValidFormat() and isInIssuerPath().
     */
    private static List<RSKSWCertificate> scanCertDir(String orgCaDirPath) throws IOException {
        File orgCaDir = new File(orgCaDirPath);

        // scanned CA directory does not exist
        if (!orgCaDir.exists())
            return null;

        // All certificate under CA directory
        String[] certFolders = orgCaDir.list();
        if (certFolders == null || certFolders.length == 0) {
            return null;
        }

        List<RSKSWCertificate> derCerts = new ArrayList<RSKSWCertificate>();

        for (String certFolder : certFolders) {
            // generate certificate path for signCert
            File f = new File(orgCaDirPath + "/" + certFolder);
            if (f.isDirectory()) {
                String certPath = orgCaDirPath + "/" + certFolder + "/signCert.der";

                File cert = new File(certPath);
                if (cert.exists()) {
                    byte[] bytCert;

                    try {
                        bytCert = RSKSWUtils.readFile(certPath);
                        if (bytCert != null && bytCert.length != 0) {
                            RSKSWCertificate certificate = new RSKSWCertificate(bytCert, orgCaDirPath + "/" + certFolder + "/");
                            if (certificate.isValidFormat() && certificate.isInIssuerPath())
                                derCerts.add(certificate);
                        }
                    } catch (RSKSWException e) {
                        RSKSWLog.printStackTrace(e);
                    }
                }
            }
        }
        return derCerts;
    }

    /**
     * Puts a "/" before each item unless the text so far already ends with one. So makePath("a",
     * "b") and makePath("a/", "b") both give "/a/b". An item that itself starts with "/" keeps its
     * slash, so makePath("/x") gives "//x".
     */
    private static String makePath(String...Items) {
        String ret = "";
        for (String item : Items) {
            if (!ret.endsWith("/"))
                ret += "/";

            ret += item;
        }
        return ret;
    }

    private static void initDir(Context context) {
        initDir(getDefaultStorageRoot(context), context);
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED. Read-only and every
     * other state count as not mounted.
     */
    private static boolean mounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * When external storage is mounted, the root is SDCARD_ROOT with a leading "/" added by
     * makePath. Otherwise it is the app's data directory.
     */
    public static String getDefaultStorageRoot(Context context) {
        return mounted() ? makePath(SDCARD_ROOT) : context.getApplicationInfo().dataDir;
    }
}
