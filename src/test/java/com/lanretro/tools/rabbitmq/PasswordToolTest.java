/*
 * Drives the password tool's Main end to end, as a separate JVM started under script so it gets a
 * terminal, talking to the local broker. prepare gives each run a broker user with "oldpass", a
 * rabbitmq.json naming that user, a key file if none exists, and a rabbitmqctl wrapper that logs
 * its arguments. cleanUp removes the user and only the key file or folder that prepare made. run
 * answers both prompts and keeps the transcript. Each test then checks the exit status, the
 * transcript, the logged arguments, the config file and which password the broker accepts.
 */
package com.lanretro.tools.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanretro.lib.crypto.CryptoTools;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.parser.JsonParser;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool from the build as root, in a pseudo-terminal (util-linux script), against the broker on localhost,
 * with the systemctl stand-in.
 */
public class PasswordToolTest {
    private static final Path KEYS = Paths.get("/etc/icdx/keys");
    /**
     * nanoTime makes the broker user unique per run, so it can't collide with an existing account.
     */
    private static final String USER = "icdx_password_test_" + System.nanoTime();

    @Rule
    public TemporaryFolder symcHome = new TemporaryFolder();
    /**
     * Set only when prepare created the key file or its folder, so cleanUp never deletes ones that
     * were already there.
     */
    private boolean madeKeys;
    private boolean madeDirectory;
    private Path config;
    private Path arguments;
    private Path recorder;
    private String output;

    /**
     * Runs the real rabbitmqctl found on this JVM's PATH, not the wrapper, and fails the test on a
     * nonzero exit.
     */
    private static void rabbitmqctl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "rabbitmqctl";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Before
    public void prepare() throws Exception {
        if (!Files.exists(KEYS)) {
            // 32 random bytes make an AES-256 key, written base64 as a properties line, the form
            // the decryption check reads back.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            madeDirectory = !Files.exists(KEYS.getParent());
            Files.createDirectories(KEYS.getParent());
            Files.write(KEYS, ("symc_icdx_key=" + Base64.getEncoder().encodeToString(key) + "\n").getBytes(StandardCharsets.UTF_8));
            madeKeys = true;
        }
        rabbitmqctl("add_user", USER, "oldpass");
        rabbitmqctl("set_permissions", USER, ".*", ".*", ".*");
        config = symcHome.newFolder("etc").toPath().resolve("rabbitmq.json");
        arguments = symcHome.getRoot().toPath().resolve("rabbitmqctl-arguments");
        // A rabbitmqctl, first on the tool's PATH, that records its arguments
        recorder = Files.createDirectories(symcHome.getRoot().toPath().resolve("bin")).resolve("rabbitmqctl");
        // After logging, the wrapper restores this JVM's PATH, which lacks the wrapper's folder,
        // so exec rabbitmqctl reaches the real program instead of calling the wrapper again.
        Files.write(recorder, ("#!/bin/sh\necho \"$*\" >> " + arguments + "\nexport PATH=" + System.getenv("PATH")
                + "\nexec rabbitmqctl \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        recorder.toFile().setExecutable(true);
        Files.write(config, ("{\"username\":\"" + USER + "\",\"password\":\"oldpass\",\"host\":\"localhost\"}").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void cleanUp() throws Exception {
        rabbitmqctl("delete_user", USER);
        if (madeKeys) {
            Files.delete(KEYS);
        }
        // The file is deleted before its folder because a folder must be empty to be deleted.
        if (madeDirectory) {
            Files.delete(KEYS.getParent());
        }
    }

    /** Runs the tool after the shell commands in {@code limits}, with the recording rabbitmqctl first on its PATH. */
    private int run(String limits, String password, String confirmation) throws Exception {
        // The same java and class path as this JVM, so the tool runs from the build's classes.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The script flags are -q quiet, -e return the command's exit status, and -c run the
        // command, with the typescript sent to /dev/null. limits is prepended, e.g. "ulimit -S -f
        // 1; …/java -cp … Main".
        ProcessBuilder builder = new ProcessBuilder("script", "-qec",
                limits + java + " -cp " + System.getProperty("java.class.path") + " " + Main.class.getName(), "/dev/null");
        builder.environment().put("SYMC_HOME", symcHome.getRoot().toString());
        // script runs the command with $SHELL; bash counts ulimit -f in 1024-byte blocks, dash in 512-byte ones
        builder.environment().put("SHELL", "/bin/bash");
        builder.environment().put("PATH", recorder.getParent() + ":" + Paths.get("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
        builder.redirectErrorStream(true);
        Process process = builder.start();
        OutputStream in = process.getOutputStream();
        // Each answer is written only once its prompt has appeared, and the confirmation prompt is
        // awaited after the first answer.
        answer(process.getInputStream(), "Enter new password", in, password);
        answer(process.getInputStream(), "Confirm password", in, confirmation);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        process.getInputStream().transferTo(rest);
        // Appends to output, which each test first sets to "", since otherwise the transcript
        // would start with "null".
        output += rest.toString(StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * Reads one byte at a time, each taken as a char, until the text so far contains the prompt;
     * end of stream before that fails with what was read.
     */
    private void answer(InputStream out, String prompt, OutputStream in, String answer) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (sb.indexOf(prompt) < 0) {
            int c = out.read();
            if (c < 0) {
                throw new AssertionError("No prompt " + prompt + " in " + sb);
            }
            sb.append((char) c);
        }
        output += sb;
        in.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    private static void connect(String password) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(USER);
        factory.setPassword(password);
        // ConnectionFactory defaults reach localhost; a wrong password makes newConnection throw
        // AuthenticationFailureException.
        factory.newConnection().close();
    }

    @Test(timeout = 120000)
    public void changesThePasswordAndSavesItEncrypted() throws Exception {
        output = "";
        assertEquals(output, 0, run("", "newpass1", "newpass1"));
        assertTrue(output, output.contains("systemctl (stand-in): start launcher_dx"));
        // Exactly one logged call, holding only the command and the user, so the new password
        // never appeared on rabbitmqctl's command line.
        assertEquals("change_password " + USER + "\n", Files.readString(arguments));
        connect("newpass1");
        assertThrows(AuthenticationFailureException.class, () -> connect("oldpass"));

        Map<String, Object> saved = Message.cast(JsonParser.parse(Files.readAllBytes(config)));
        assertEquals(true, saved.get("_is_encrypted:password"));
        assertEquals("localhost", saved.get("host"));
        Properties keys = new Properties();
        try (Reader reader = new FileReader(KEYS.toFile())) {
            keys.load(reader);
        }
        // The stored value is base64 of a 12-byte IV, then ciphertext and the 128-bit GCM tag. For
        // the 8-byte "newpass1" that is 12 + 8 + 16 = 36 bytes, or 48 base64 characters.
        ByteBuffer sealed = ByteBuffer.wrap(Base64.getDecoder().decode((String) saved.get("password")));
        byte[] iv = new byte[12];
        sealed.get(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(keys.getProperty(CryptoTools.KEY_PROPERTY)), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] plain = new byte[sealed.remaining()];
        sealed.get(plain);
        assertEquals("newpass1", new String(cipher.doFinal(plain), StandardCharsets.UTF_8));
    }

    @Test(timeout = 120000)
    public void refusesAConfirmationThatDoesNotMatch() throws Exception {
        output = "";
        byte[] before = Files.readAllBytes(config);
        // A mismatch must exit 1 and leave both the file, byte for byte, and the broker password
        // untouched.
        assertEquals(output, 1, run("", "newpass1", "newpass2"));
        assertTrue(output, output.contains("Passwords do not match"));
        assertEquals(new String(before), new String(Files.readAllBytes(config)));
        connect("oldpass");
    }

    @Test(timeout = 120000)
    public void startsTheServicesAgainAndKeepsBrokerAndFileAlikeWhenAStepFails() throws Exception {
        // The broker doesn't know the user
        String unknownUser = "{\"username\":\"" + USER + "_unknown\"}";
        // This file names an unknown user and has no password; the tool must fail, yet still start
        // launcher_dx and leave the file exactly as written.
        Files.write(config, unknownUser.getBytes(StandardCharsets.UTF_8));
        output = "";
        assertNotEquals(output, 0, run("", "newpass1", "newpass1"));
        assertTrue(output, output.contains("systemctl (stand-in): start launcher_dx"));
        assertEquals(unknownUser, Files.readString(config));

        // The updated file outgrows the file size limit (in bash's 1024-byte blocks) that the old one keeps within
        String large = "{\"username\":\"" + USER + "\",\"password\":\"oldpass\",\"note\":\"" + "x".repeat(900) + "\"}";
        Files.write(config, large.getBytes(StandardCharsets.UTF_8));
        output = "";
        // The ulimit runs in the same shell just before java, so the soft limit applies to the
        // tool. The tool must exit 1, restart the services, and leave both the file and the
        // broker's password at their old values.
        assertEquals(output, 1, run("ulimit -S -f 1; ", "newpass1", "newpass1"));
        assertTrue(output, output.contains("systemctl (stand-in): start launcher_dx"));
        assertEquals(large, Files.readString(config));
        connect("oldpass");
    }
}
