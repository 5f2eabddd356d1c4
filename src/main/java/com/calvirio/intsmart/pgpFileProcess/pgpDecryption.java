/*
 * Decrypts a PGP public-key encrypted message with a secret key read from the classpath and writes
 * the plaintext to a file or stream. decryptFile opens the three streams and hands them to
 * decrypt, deleting the output file if anything fails. decrypt walks the packet layers in turn: it
 * finds the encrypted-data list, picks the first recipient entry whose key the ring holds via
 * findPrivateKey, unwraps an optional compression layer, skips signature packets, copies the
 * literal data out and then checks integrity. The Bouncy Castle provider is registered when the
 * class loads, before any of this runs.
 */
package com.calvirio.intsmart.pgpFileProcess;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * 文件解密处理类
 */
public class pgpDecryption {

    // 解密之前需要确保安全库已经初始化
    static {
        // addProvider returns -1 and changes nothing if a provider with this name is already
        // installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 解密文件
     *
     * @param encryptedFilePath 经过加密的文件
     * @param privateKeyFileName 私钥文件名称，文件存放在resources文件夹下
     * @param outputFilePath 解密后文件存放路径
     * @param password 私钥文件密码
     * @return 解密后的文件
     * @throws Exception
     */
    public static File decryptFile(String encryptedFilePath,
                                   String privateKeyFileName,
                                   String outputFilePath,
                                   char[] password) throws Exception {
        File outputFile = new File(outputFilePath);

        // The key file is looked up through Spring's ClassPathResource, so privateKeyFileName is a
        // classpath-relative name, not a file-system path; the output file is created or truncated
        // here, before any decryption.
        try (InputStream encryptedData = new FileInputStream(encryptedFilePath);
             InputStream keyInput = new ClassPathResource(privateKeyFileName).getInputStream();
             OutputStream decryptedOut = new FileOutputStream(outputFile)) {
            decrypt(encryptedData, keyInput, password, decryptedOut);
        } catch (Exception e) {
            // Resources are closed before this catch block runs, so the partly written output file
            // is already closed when it is deleted; the original exception is rethrown unchanged.
            outputFile.delete();
            throw e;
        }

        return outputFile;
    }

    /**
     * 使用 Bouncy Castle 库实现文件解密
     *
     * @param encryptedData 输入流，经过加密的文件
     * @param keyIn 输入流，私钥内容
     * @param passPhrase 私钥文件的密码
     * @param decryptedOut 输出流，将解密后的内容保存到指定位置
     * @throws Exception
     */
    public static void decrypt(InputStream encryptedData,
                               InputStream keyIn,
                               char[] passPhrase,
                               OutputStream decryptedOut) throws Exception {
        PGPPrivateKey privateKey;
        PGPPublicKeyEncryptedData publicKeyEncryptedData = null;
        // Accepts both ASCII-armored and binary input; the decoder detects armor and strips it.
        encryptedData = PGPUtil.getDecoderStream(encryptedData);

        PGPObjectFactory pgpObjectFactory =
                new PGPObjectFactory(encryptedData, new BcKeyFingerprintCalculator());
        Object pgpObject = pgpObjectFactory.nextObject();
        // 这里的解密使用加密内容（PGPEncryptedDataList）、私钥文件内容（InputStream）
        // 和私钥密码（用于解密私钥文件）。最终生成解密后的文件。
        PGPEncryptedDataList encryptedDataList;
        // The first object may be something other than the list, such as a marker packet, in which
        // case the next object is taken; if that is not a list either, the cast throws
        // ClassCastException.
        if (pgpObject instanceof PGPEncryptedDataList) {
            encryptedDataList = (PGPEncryptedDataList) pgpObject;
        } else {
            encryptedDataList = (PGPEncryptedDataList) pgpObjectFactory.nextObject();
        }
        Iterator<PGPEncryptedData> it = encryptedDataList.getEncryptedDataObjects();
        privateKey = null;
        // the key ring is read again for each entry, so keep its bytes
        byte[] keyRing = keyIn.readAllBytes();
        // Only public-key entries are tried, in message order, and the loop stops at the first
        // whose key ID the ring holds, so publicKeyEncryptedData then refers to the matched entry;
        // password-based entries are skipped.
        while (it.hasNext()) {
            PGPEncryptedData pgpEncryptedData = it.next();
            if (pgpEncryptedData instanceof PGPPublicKeyEncryptedData) {
                publicKeyEncryptedData = (PGPPublicKeyEncryptedData) pgpEncryptedData;
                privateKey = findPrivateKey(new ByteArrayInputStream(keyRing), publicKeyEncryptedData.getKeyID(), passPhrase);
                if (privateKey != null) {
                    break;
                }
            }
        }

        // Reached when the list has no public-key entries or none of their key IDs are in the
        // ring.
        if (privateKey == null) {
            throw new IllegalArgumentException("Secret key for message not found.");
        }

        InputStream decryptedData =
                publicKeyEncryptedData.getDataStream(
                        new BcPublicKeyDataDecryptorFactory(privateKey));
        PGPObjectFactory pgpFactory =
                new PGPObjectFactory(decryptedData, new BcKeyFingerprintCalculator());
        Object message = pgpFactory.nextObject();
        // A compressed layer is unwrapped once; its inner stream is parsed by a new factory, which
        // replaces pgpFactory for the steps below.
        if (message instanceof PGPCompressedData) {
            PGPCompressedData compressedData = (PGPCompressedData) message;
            InputStream compressedStream =
                    new BufferedInputStream(compressedData.getDataStream());
            pgpFactory =
                    new PGPObjectFactory(compressedStream, new BcKeyFingerprintCalculator());
            message = pgpFactory.nextObject();
        }
        // a signed message holds its signatures beside the literal data
        while (message instanceof PGPOnePassSignatureList || message instanceof PGPSignatureList) {
            message = pgpFactory.nextObject();
        }

        if (message instanceof PGPLiteralData) {
            PGPLiteralData literalData = (PGPLiteralData) message;
            InputStream literalStream = literalData.getInputStream();
            int ch;

            // Copies one byte at a time until read returns -1; decryptedOut is written but not
            // flushed or closed, which is left to the caller.
            while ((ch = literalStream.read()) >= 0) {
                decryptedOut.write(ch);
            }
        } else {
            throw new PGPException("Message holds no literal data.");
        }
        // The integrity check reads the modification-detection packet after the data, so it only
        // works once the literal stream is fully consumed; by then the plaintext is already
        // written, and decryptFile deletes its file when this throws.
        if (publicKeyEncryptedData.isIntegrityProtected() && !publicKeyEncryptedData.verify()) {
            throw new PGPException("Message failed integrity check.");
        }
    }

    /**
     * 查找私钥信息，未找到时返回 null
     */
    private static PGPPrivateKey findPrivateKey(InputStream keyIn, long keyID, char[] passPhrase) throws Exception {
        PGPSecretKeyRingCollection pgpSec =
                new PGPSecretKeyRingCollection(
                        PGPUtil.getDecoderStream(keyIn),
                        new BcKeyFingerprintCalculator());
        PGPSecretKey secretKey;
        secretKey = pgpSec.getSecretKey(keyID);

        // null tells decrypt to move on to the next recipient entry.
        if (secretKey == null) {
            return null;
        }

        PBESecretKeyDecryptor decryptor =
                new BcPBESecretKeyDecryptorBuilder(
                        new BcPGPDigestCalculatorProvider())
                        .build(passPhrase);

        // Unlocks the secret key with the passphrase; Bouncy Castle throws PGPException when the
        // passphrase is wrong, so a bad passphrase ends decryption instead of trying other
        // entries.
        return secretKey.extractPrivateKey(decryptor);
    }
}
