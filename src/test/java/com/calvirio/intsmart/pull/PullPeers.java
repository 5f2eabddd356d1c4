/*
 * Builds in-process counterparts for the pull-task tests: input files dated a minute back, an FTP
 * server and an SFTP server on loopback, RSA PGP keys with a passphrase-protected secret ring,
 * binary PGP messages, and spreadsheet bytes. Both servers are started before they are returned,
 * so the caller must stop them. pgpPair registers the BouncyCastle provider, and the "BC" provider
 * lookups in pgpKey and pgpEncrypt depend on it, so a key must be made before any message is
 * encrypted. The helpers keep no state of their own.
 */
package com.calvirio.intsmart.pull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;
import java.util.Date;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * The real peers of the pull tasks, in-process: an FTP server, an SFTP server, and PGP and spreadsheet files.
 */
final class PullPeers {

    private PullPeers() {
    }

    /** Writes a file as a customer would have left it a minute ago (the local task skips files younger than 30 s). */
    static File write(Path file, byte[] content) throws IOException {
        // Creating the parent directories first lets a test write straight into nested folders,
        // such as a per-store subfolder, without preparing them.
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        // The modification time is set after the content is written, because writing the file
        // resets it.
        file.toFile().setLastModified(System.currentTimeMillis() - 60_000);
        return file.toFile();
    }

    static File write(Path file, String content) throws IOException {
        // The text is stored as UTF-8 bytes and then gets the same backdated timestamp.
        return write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Apache FtpServer on 127.0.0.1:port with one user whose home is the given directory. */
    static FtpServer ftpServer(int port, String user, String password, File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The listener binds to the loopback interface only, so the server cannot be reached from
        // other hosts.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName(user);
        ftpUser.setPassword(password);
        ftpUser.setHomeDirectory(home.getAbsolutePath());
        // Write permission lets a client delete and rename files in the home directory, not just
        // download them.
        ftpUser.setAuthorities(Collections.singletonList(new WritePermission()));
        // The user is saved into the factory's user manager before createServer, so the built
        // server already knows the account.
        factory.getUserManager().save(ftpUser);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Apache SSHD with SFTP on 127.0.0.1 (a free port), one password user, its files under root. */
    static SshServer sftpServer(String user, String password, Path root, Path hostKey) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 makes the operating system choose a free port, and callers read it back with
        // getPort once the server has started.
        server.setPort(0);
        // The host key is generated and stored at hostKey, so the server has a key without any
        // prepared file.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        // Both comparisons are called on the expected values, so a null user name or password from
        // a client fails authentication instead of throwing.
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        // Every session is rooted at root, so an SFTP path such as /out maps to root/out.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
        return server;
    }

    /** A new RSA PGP key pair. */
    static PGPKeyPair pgpPair() throws Exception {
        // Adding a provider that is already installed changes nothing, so repeated calls are
        // harmless, and later "BC" provider lookups need this registration.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // RSA_GENERAL marks the key as usable for both encryption and signing, and its creation
        // time is now.
        return new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
    }

    /** Generates an RSA PGP key pair, writes its secret key ring to secretRing and returns the public key. */
    static PGPPublicKey pgpKey(File secretRing, String pass) throws Exception {
        PGPKeyPair pair = pgpPair();
        // One SHA-1 calculator serves both the key ring checksum and the passphrase-based
        // encryption of the secret key.
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        // The ring carries the user id "pull-test" and a positive-certification self-signature
        // made with SHA-256, and has no extra subpackets; the secret key is locked with AES-256
        // under pass.
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, "pull-test", sha1,
                null, null, new JcaPGPContentSignerBuilder(pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider("BC").build(pass.toCharArray()));
        // Only the secret ring goes to disk; the public key stays in memory for encrypting, and
        // whoever reads the ring needs the same pass to unlock it.
        try (OutputStream out = new FileOutputStream(secretRing)) {
            rings.generateSecretKeyRing().encode(out);
        }
        return pair.getPublicKey();
    }

    /** The content encrypted to the key, compressed, as a binary PGP message. */
    static byte[] pgpEncrypt(byte[] content, String name, PGPPublicKey key) throws Exception {
        // The defaults are a compressed, unsigned message for a single recipient.
        return pgpEncrypt(content, name, true, null, key);
    }

    /** The content encrypted to the keys in their order, compressed when asked, signed first when a signer is given. */
    static byte[] pgpEncrypt(byte[] content, String name, boolean compress, PGPKeyPair signer, PGPPublicKey... keys) throws Exception {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // AES-128 with an integrity packet lets a reader detect a modified message, which is what
        // the tampered-file case exercises.
        PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(
                SymmetricKeyAlgorithmTags.AES_128).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()).setProvider("BC"));
        for (PGPPublicKey key : keys) {
            // Each key adds its own encrypted session key, so the private key of any one of the
            // recipients can open the message.
            encryptor.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider("BC"));
        }
        // A non-null buffer makes the generator write partial-length packets, so the total size
        // need not be known in advance.
        try (OutputStream encrypted = encryptor.open(message, new byte[4096])) {
            OutputStream inner = compress ? new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP).open(encrypted) : encrypted;
            // The generator is always built but is initialised and used only when a signer is
            // given.
            PGPSignatureGenerator signature = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256));
            if (signer != null) {
                signature.init(PGPSignature.BINARY_DOCUMENT, signer.getPrivateKey());
                // The packet order is one-pass header, literal data, then the signature, so a
                // reader can hash the content while streaming through it.
                signature.generateOnePassVersion(false).encode(inner);
                // The signature is computed over the same raw bytes that go into the literal
                // packet.
                signature.update(content);
            }
            try (OutputStream literal = new PGPLiteralDataGenerator().open(inner, PGPLiteralData.BINARY, name, content.length, new Date())) {
                literal.write(content);
            }
            if (signer != null) {
                signature.generate().encode(inner);
            }
            // Closing inner finishes the compressed packet inside the encrypted stream before the
            // try block closes that stream.
            inner.close();
        }
        // Both streams have been closed by now, so the buffer holds the complete message.
        return message.toByteArray();
    }

    /** A one-sheet workbook (XLSX, or XLS when xls) of the rows; a null cell is left out, a number is a numeric cell. */
    static byte[] workbook(boolean xls, String[]... rows) throws IOException {
        // The try closes both the workbook and the buffer; the bytes are copied out before that
        // happens.
        try (Workbook workbook = xls ? new HSSFWorkbook() : new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("items");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Only unsigned digits with an optional fraction count as numbers: "1.5" and
                    // "2" become numeric cells, while "-1", ".5" and "1e3" stay as text.
                    if (rows[r][c] != null && rows[r][c].matches("\\d+(\\.\\d+)?")) {
                        row.createCell(c).setCellValue(Double.parseDouble(rows[r][c]));
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
