/*
 * Runs a certificate import and export exchange with a relay server, checking first that the
 * native library is activated. Every network step (R1, R2 import and S1, S2 export) opens a fresh
 * KSNet connection to the stored ip and port, writes one request frame built by inherited helpers,
 * reads one framed reply through receiverIN and then closes the connection. import1 must run
 * before import2, because it produces the index and the SEED key and IV that import2's request and
 * the R2 reply decryption depend on. Failures come back as a Hashtable holding CODE and MESSAGE
 * rather than as exceptions, and the getters read whatever the most recent import left in
 * receiverHashtable.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSICRProtocolTools;
import com.dalleria.crypto.KSNet;
import com.dalleria.crypto.KSNetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class RSKSWICRProtocol extends KSICRProtocolTools
{

    /**
     * Stays null, and port stays 0, when the deprecated constructor finds the library is not
     * activated.
     */
    private String ip;
    private int port;
    /**
     * Produced by import1 and sent again unchanged by import2; it is still null if import2 runs
     * first.
     */
    private byte[] index = null;
    public String userRandomValue = null;
    /**
     * Both SEED arrays are replaced by import1 with the values from makeIndex, and receiverIN uses
     * them to decrypt R2 replies.
     */
    private byte seedIv[] = new byte[16];
    private byte seedKey[] = new byte[16];
    /**
     * Used as the default unless a constructor receives a non-empty stockCode array.
     */
    private byte stockCode[] = {48, 48, 48, 48, 48};
    /**
     * Each exchange keeps its own connection field so that close() can reach any connection still
     * held.
     */
    KSNet ksNetR1;
    KSNet ksNetR2;
    KSNet ksNetS1;
    /**
     * Holds the parsed reply of the last import1 or import2 call, which is the only data the
     * getters read; it is null until the first import.
     */
    Hashtable<String, Object> receiverHashtable;
    private Context mContext;

    static final int HEADER_LENGTH = 4;
    /**
     * Number of bytes receiverIN reads as the reply header before it reads the body.
     */
    static final int HEADER_WITH_INDEX_LENGTH = 44;

    @Deprecated
    public RSKSWICRProtocol(String ip, int port)
    {
        // Passes a null stockCode, so the default stockCode is kept.
        this(ip, port, null);
    }

    @Deprecated
    public RSKSWICRProtocol(String ip, int port, byte stockCode[])
    {
        // Every field is reset before the library check, so an early return leaves a usable object
        // with no endpoint.
        receiverHashtable = null;

        ksNetR1 = null;
        ksNetR2 = null;
        ksNetS1 = null;

        mContext = null;
        this.ip = null;
        this.port = 0;

        // A negative state is only logged, not thrown, so the caller cannot tell from construction
        // that it failed.
        int iReturn = RSKSWLibrary.getLibraryState(RSKSWLibrary.STATE_ACTIVATE_ICRP);
        if (iReturn < 0)
        {
            RSKSWLog.e("raon", "Fail to init ICRProtocol : -8013");
            return;
        }
        this.ip = ip;
        this.port = port;
        if (stockCode != null && stockCode.length > 0)
            this.stockCode = stockCode;
    }

    /**
     * Unlike the deprecated constructors, this one stores ip and port first and then throws an
     * RSKSWException carrying the negative library state.
     */
    public RSKSWICRProtocol(Context context, String ip, int port, byte stockCode[]) throws RSKSWException
    {
        receiverHashtable = null;

        ksNetR1 = null;
        ksNetR2 = null;
        ksNetS1 = null;


        mContext = context;
        this.ip = ip;
        this.port = port;

        // Called before the state query, in the same order that getLibraryState(Context) uses.
        RSKSWLibrary.getInstance(context);

        int iReturn = RSKSWLibrary.getLibraryState(RSKSWLibrary.STATE_ACTIVATE_ICRP);
        if (iReturn < 0)
        {
            throw new RSKSWException(iReturn);
        }

        if (stockCode != null && stockCode.length > 0)
            this.stockCode = stockCode;
    }

    public RSKSWICRProtocol(Context context, String ip, int port) throws RSKSWException
    {
        this(context, ip, port, null);

    }

    /**
     * Lets a caller query the activation state without constructing a protocol object; a negative
     * value is the failure case that the constructors react to.
     */
    public static int getLibraryState(Context context)
    {
        RSKSWLibrary.getInstance(context);
        return RSKSWLibrary.getLibraryState(RSKSWLibrary.STATE_ACTIVATE_ICRP);
    }

    public void close()
    {
        // All three closes share one try block, so a KSNetException from one close skips the
        // closes after it.
        try
        {
            if (ksNetR1 != null)
                ksNetR1.close();
            if (ksNetR2 != null)
                ksNetR2.close();
            if (ksNetS1 != null)
                ksNetS1.close();
        }
        catch (KSNetException e)
        {
        }

    }

    /**
     * Builds a new table and does not touch receiverHashtable, so after import1 fails this way the
     * getters see the empty table that import1 created.
     */
    private Hashtable<String, Object> getErrorStruct(String errorCode)
    {
        Hashtable<String, Object> sub = new Hashtable<String, Object>();
        sub.put("CODE", errorCode);
        sub.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage(errorCode));

        return sub;
    }

    public Hashtable<String, Object> import1()
    {
        // Reset at the start so the getters return null values after a failure instead of results
        // from an earlier run.
        receiverHashtable = new Hashtable<String, Object>();

        // The index, random value, SEED key and IV are kept in fields because import2 and the R2
        // decryption need them later.
        Hashtable<String, Object> makeIndexResult = makeIndex();
        index = pickIndex(makeIndexResult);
        userRandomValue = (String) makeIndexResult.get("USERRANDOMVALUE");
        seedKey = (byte[]) makeIndexResult.get("SEED_SECRETKEY");
        seedIv = (byte[]) makeIndexResult.get("SEED_IV");

        byte[] requestData = null;
        try
        {
            requestData = makeRequestData_R("R1", index, stockCode);
        }
        catch (RSKSWException e)
        {
            return getErrorStruct("NL108");
        }
        try
        {
            ksNetR1 = new KSNet(ip, port);
        }
        catch (KSNetException e1)
        {
            return getErrorStruct("NT110");
        }
        try
        {
            ksNetR1.write(requestData);
        }
        catch (IOException e)
        {
            receiverHashtable.put("CODE", "NT302");
            receiverHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT302"));
            try
            {
                ksNetR1.close();
            }
            catch (KSNetException e1)
            {
            }
            return receiverHashtable;
        }
        // The parsed reply replaces the table, so anything stored in it before this point is
        // discarded.
        receiverHashtable = receiverIN(ksNetR1);
        String resultCode = (String) receiverHashtable.get("CODE");
        // Only the two-letter prefix is checked; for example "SC201" gives "SC", which counts as
        // success, while any other prefix returns the server's code as it stands.
        String resultCodeString = resultCode.substring(0, 2);
        if (!resultCodeString.equals("SC"))
        {
            try
            {
                ksNetR1.close();
            }
            catch (KSNetException e)
            {
            }
            return receiverHashtable;
        }
        // RANDOMNUMBER is added only on success, which makes generatedNumber return null after a
        // failed import1.
        receiverHashtable.put("RANDOMNUMBER", userRandomValue);
        try
        {
            ksNetR1.close();
        }
        catch (KSNetException e1)
        {
        }
        return receiverHashtable;
    }

    /**
     * Throws a NullPointerException if no import has run yet, because receiverHashtable starts out
     * null; after import2 it returns null, since that call replaces the table and receiverIN never
     * adds RANDOMNUMBER.
     */
    public String generatedNumber()
    {
        return (String) receiverHashtable.get("RANDOMNUMBER");
    }

    /**
     * Requests the certificate for the index that import1 registered; on an SC201 or SC203 reply,
     * receiverIN decrypts the payload with the SEED key and IV from import1.
     */
    public Hashtable<String, Object> import2()
    {
        receiverHashtable = new Hashtable<String, Object>();
        byte[] request;
        try
        {
            // index may still be null here if import1 has not been called.
            request = makeRequestData_R("R2", index, stockCode);
        }
        catch (RSKSWException e3)
        {
            receiverHashtable.put("CODE", "NL108");
            receiverHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NL108"));
            return receiverHashtable;
        }

        try
        {
            ksNetR2 = new KSNet(ip, port);
        }
        catch (KSNetException e1)
        {
            receiverHashtable.put("CODE", "NT110");
            receiverHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT110"));
            return receiverHashtable;
        }

        try
        {
            ksNetR2.write(request);
        }
        catch (IOException e1)
        {
            receiverHashtable.put("CODE", "NT302");
            receiverHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT302"));
            try
            {
                ksNetR2.close();
            }
            catch (KSNetException e)
            {
            }
            return receiverHashtable;
        }

        // CERT, KEY and, for SC203, KMCERT and KMKEY enter receiverHashtable here, where getCert
        // and the other getters read them.
        receiverHashtable = receiverIN(ksNetR2);

        String resultCode = (String) receiverHashtable.get("CODE");
        String resultCodeString = resultCode.substring(0, 1);

        if (!resultCodeString.equals("SC"))
        {
            try
            {
                ksNetR2.close();
            }
            catch (KSNetException e)
            {
            }
            return receiverHashtable;
        }

        try
        {
            ksNetR2.close();
        }
        catch (KSNetException e)
        {
        }
        return receiverHashtable;
    }

    /**
     * Parses one reply in fixed steps: header, type check, body length, body, then code and
     * message. Each failing step returns its own code (NT301, PT202, PT205), and R2 success
     * replies also carry the decrypted key material.
     */
    private Hashtable<String, Object> receiverIN(KSNet receiverksNet)
    {
        Hashtable<String, Object> returnsub = new Hashtable<String, Object>();
        byte header[] = new byte[HEADER_WITH_INDEX_LENGTH];

        try
        {
            receiverksNet.read(header);
        }
        catch (IOException e)
        {
            returnsub.put("CODE", "NT301");
            returnsub.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT301"));
            return returnsub;
        }

        String responseType = pickTypeToString(header);

        // Any of the four exchange types is accepted, whichever request was sent, so an R1 call
        // would also accept an R2 reply.
        if (!(responseType.equals("R1") || responseType.equals("R2") || responseType.equals("S1") || responseType.equals("S2")))
        {
            returnsub.put("CODE", "PT202");
            returnsub.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT202"));
            return returnsub;
        }

        int responseLength = 0;
        try
        {
            // The length taken from the header, minus the index part, is the number of body bytes
            // still to read; a negative result is rejected just below with the same PT205 code.
            responseLength = pickLengthWithoutIndexLength(header);
        }
        catch (RSKSWException e)
        {
            returnsub.put("CODE", "PT205");
            returnsub.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT205"));
            return returnsub;
        }

        if (responseLength < 0)
        {
            returnsub.put("CODE", "PT205");
            returnsub.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT205"));
            return returnsub;
        }

        byte body[];

        try
        {
            body = readBody(receiverksNet, responseLength);
        }
        catch (IOException e)
        {
            returnsub.put("CODE", "NT301");
            returnsub.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT301"));
            return returnsub;
        }

        // Body after the header: result code, message and, for R2, the encrypted certificate and key
        String resultCode = pickCodeToString(body);
        String resultMessage = pickMessageToString(body);
        returnsub.put("CODE", resultCode);
        returnsub.put("MESSAGE", resultMessage);

        // Only R2 replies carry certificate material; every other type returns just CODE and
        // MESSAGE.
        if (responseType.equals("R2"))
        {
            if (resultCode.equals("SC201"))
            {
                byte[] certPlusKey = null;
                byte[] cert = null;
                byte[] key = null;
                try
                {
                    // Decrypts the body with the SEED IV and key from import1, and any exception
                    // is reported as PT201.
                    certPlusKey = pickCertPlusKey(body, seedIv, seedKey);
                }
                catch (Exception e)
                {
                    return getErrorStruct("PT201");
                }
                try
                {
                    cert = pickCert(certPlusKey);
                }
                catch (Exception e1)
                {
                    // Numeric error codes are turned into strings so they go through the same
                    // translator as the lettered codes.
                    return getErrorStruct(Integer.toString(-8841));
                }

                try
                {
                    key = pickKey(certPlusKey);
                }
                catch (Exception e1)
                {
                    return getErrorStruct(Integer.toString(-8842));
                }

                returnsub.put("CERT", cert);
                returnsub.put("KEY", key);
            }
            else if (resultCode.equals("SC203"))
            {
                byte[] certPlusKey = null;
                byte[] cert = null;
                byte[] key = null;
                try
                {
                    certPlusKey = pickCertPlusKey(body, seedIv, seedKey);
                }
                catch (Exception e)
                {
                    return getErrorStruct("PT201");
                }

                try
                {
                    cert = pickCert(certPlusKey);
                }
                catch (Exception e1)
                {
                    return getErrorStruct(Integer.toString(-8841));
                }

                try
                {
                    key = pickKey(certPlusKey);
                }
                catch (Exception e1)
                {
                    return getErrorStruct(Integer.toString(-8842));
                }

                byte[] kmcert = null;
                byte[] kmkey = null;
                try
                {
                    kmcert = pickKmCert(certPlusKey);
                }
                catch (Exception e)
                {
                    return getErrorStruct(Integer.toString(-8843));
                }
                try
                {
                    kmkey = pickKmKey(certPlusKey);
                }
                catch (Exception e)
                {
                    return getErrorStruct(Integer.toString(-8844));
                }

                returnsub.put("CERT", cert);
                returnsub.put("KEY", key);
                returnsub.put("KMCERT", kmcert);
                returnsub.put("KMKEY", kmkey);
            }
        }

        return returnsub;
    }

    /**
     * Asks readFully for exactly length bytes, in chunks of at most 8192. For example, length
     * 20000 reads 8192, 8192 and then 3616 bytes into a new array, because the shared buffer is
     * reused only for full-size chunks. A length of 0 skips the loop and returns an empty array.
     */
    private static byte[] readBody(KSNet receiverksNet, int length) throws IOException
    {
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
        byte chunk[] = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            byte part[] = (n == chunk.length) ? chunk : new byte[n];
            receiverksNet.readFully(part);
            body.write(part, 0, n);
            remaining -= n;
        }
        return body.toByteArray();
    }

    /**
     * Sends the concatenated certificate and key with the issuer name as an S1 request, with no
     * input checks and no stockCode; the reply is returned without being stored in
     * receiverHashtable.
     */
    public Hashtable<String, Object> export1(byte[] cert, byte[] key, String issuerName)
    {
        Hashtable<String, Object> responseHashtable = new Hashtable<String, Object>();
        byte requestData[] = null;
        byte certPlusKey[] = makeCertPlusKey(cert, key);

        try
        {
            requestData = makeRequestData_S1("S1", issuerName, certPlusKey);
        }
        catch (RSKSWException e1)
        {
            responseHashtable.put("CODE", "PT200");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
            return responseHashtable;
        }

        try
        {
            ksNetS1 = new KSNet(ip, port);
        }
        catch (KSNetException e)
        {
            responseHashtable.put("CODE", "NT110");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT110"));
            return responseHashtable;
        }

        try
        {
            ksNetS1.write(requestData);
        }
        catch (IOException e)
        {
            responseHashtable.put("CODE", "NT302");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT302"));
            try
            {
                ksNetS1.close();
            }
            catch (KSNetException e1)
            {
            }
            return responseHashtable;
        }

        // The returned table is replaced by the parsed reply, which holds only CODE and MESSAGE
        // because the type is not R2.
        responseHashtable = receiverIN(ksNetS1);

        try
        {
            ksNetS1.close();
        }
        catch (KSNetException e)
        {
        }

        return responseHashtable;
    }

    /**
     * Checks the inputs, works out the security flag, adds the certificate subject DN and sends an
     * S2 request that includes stockCode. Each failed check returns its own NL code, but with the
     * PT200 message text.
     */
    public Hashtable<String, Object> export1(byte cert[], byte key[], byte kmcert[], byte kmkey[], String issuerName)
    {
        Hashtable<String, Object> responseHashtable = new Hashtable<String, Object>();
        byte[] requestData;
        int security = 0;
        byte[] certPlusKey;

        if (cert == null)
        {
            responseHashtable.put("CODE", "NL102");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
            return responseHashtable;
        }
        if (key == null)
        {
            responseHashtable.put("CODE", "NL104");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
            return responseHashtable;
        }

        // Both cert and key must start with the ASN prefix that RSKSWUtils.isAsnPrefix tests.
        if (!RSKSWUtils.isAsnPrefix(cert))
        {
            responseHashtable.put("CODE", "NL109");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
            return responseHashtable;
        }

        if (!RSKSWUtils.isAsnPrefix(key))
        {
            responseHashtable.put("CODE", "NL110");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
            return responseHashtable;
        }

        if (kmcert == null)
        {
            // Without kmcert only the cert and key pair is sent, and security stays 0.
            certPlusKey = makeCertPlusKey(cert, key);
            responseHashtable.put("CODE", "PT204");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT204"));
        }
        else
        {
            if (!RSKSWUtils.isAsnPrefix(kmcert))
            {
                responseHashtable.put("CODE", "NL111");
                responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
                return responseHashtable;
            }

            // kmkey is validated only when kmcert is present.
            if (!RSKSWUtils.isAsnPrefix(kmkey))
            {
                responseHashtable.put("CODE", "NL112");
                responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
                return responseHashtable;
            }

            // The flag is 1 when the KM pair is included, and the inherited SHA-256 level adds 2;
            // for example, a KM pair plus SHA-256 gives 3 and SHA-256 alone gives 2.
            security = 1;
            certPlusKey = makeCertPlusKeyPlusKmCertPlusKmKey(cert, key, kmcert, kmkey);
        }

        if (securityLevel == RSKSWConstCRSecLevel_SHA256)
            security += 2;

        try
        {
            // Parses cert to read its subject DN and sends it as UTF-8 bytes. An RSKSWException
            // maps to PT204 and any other exception maps to PT200, with the more specific catch
            // placed first.
            String subjectDn = new RSKSWCertificate(cert, null).getSubjectDn();
            requestData = makeRequestData_S2("S2", issuerName, stockCode, security, subjectDn.getBytes("UTF-8"), certPlusKey);
        }
        catch (RSKSWException e)
        {
            responseHashtable.put("CODE", "PT204");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT204"));
            return responseHashtable;
        }
        catch (Exception e)
        {
            responseHashtable.put("CODE", "PT200");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("PT200"));
            return responseHashtable;
        }

        try
        {
            ksNetS1 = new KSNet(ip, port);
        }
        catch (KSNetException e)
        {
            responseHashtable.put("CODE", "NT110");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT110"));
            return responseHashtable;
        }

        try
        {
            ksNetS1.write(requestData);
        }
        catch (IOException e)
        {
            responseHashtable.put("CODE", "NT302");
            responseHashtable.put("MESSAGE", RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT302"));
            try
            {
                ksNetS1.close();
            }
            catch (KSNetException e1)
            {
            }
            return responseHashtable;
        }

        // As in the three-argument form, the reply is not stored, so an export never changes what
        // the getters return.
        responseHashtable = receiverIN(ksNetS1);

        try
        {
            ksNetS1.close();
        }
        catch (KSNetException e)
        {
        }

        return responseHashtable;
    }

    /**
     * Each getter returns null before any import, or when the last reply did not include that
     * entry, since Hashtable.get returns null for a missing key.
     */
    public byte[] getCert()
    {
        if (receiverHashtable == null)
            return null;
        return (byte[]) receiverHashtable.get("CERT");
    }

    public byte[] getKey()
    {
        if (receiverHashtable == null)
            return null;
        return (byte[]) receiverHashtable.get("KEY");
    }

    public byte[] getKmCert()
    {
        if (receiverHashtable == null)
            return null;
        return (byte[]) receiverHashtable.get("KMCERT");
    }

    public byte[] getKmKey()
    {
        if (receiverHashtable == null)
            return null;
        return (byte[]) receiverHashtable.get("KMKEY");
    }
}
