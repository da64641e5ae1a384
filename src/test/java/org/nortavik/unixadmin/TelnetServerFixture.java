/*
 * Runs a loopback telnet server for tests. An acceptor thread takes each connection, counts it in
 * sessions and hands it to a thread of its own, which sends the option offers and greeting, then
 * reads byte by byte, gathering printable bytes into a line and replying when a newline arrives.
 * Closing the fixture closes the listening socket, which makes accept throw and ends the acceptor
 * loop.
 */
package org.nortavik.unixadmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A telnet server on 127.0.0.1: it offers echo and suppress-go-ahead, skips the client's option
 * answers, greets with a prompt, answers each line with "you said: LINE" in upper case ("cyr" gets a
 * Russian word in windows-1251, "color" a red word) and names every control byte it gets as "<ctrl N>".
 */
public class TelnetServerFixture implements AutoCloseable {
    /**
     * Port 0 lets the system pick any free port, which port() then reports to the test.
     */
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    public final AtomicInteger sessions = new AtomicInteger();

    public TelnetServerFixture() throws IOException {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    sessions.incrementAndGet();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so an accept still blocked at the end of the run does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            out.write(new byte[]{(byte) 255, (byte) 251, 1, (byte) 255, (byte) 251, 3});
            out.write("Welcome\r\n> ".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                // 255 is the telnet IAC byte. 250 (SB) starts a subnegotiation that is skipped up
                // to IAC 240 (SE), commands 251 and up carry one option byte that is skipped too,
                // and any other command byte, a second 255 included, is simply dropped.
                if (b == 255) {
                    int command = in.read();
                    if (command == 250) {
                        while (!(in.read() == 255 && in.read() == 240)) {
                        }
                    } else if (command >= 251) {
                        in.read();
                    }
                } else if (b == '\n') {
                    // Carriage returns were never stored and trim removes other surrounding
                    // blanks, so "ls \r\n" arrives as "ls".
                    String text = line.toString("US-ASCII").trim();
                    line.reset();
                    if (text.equals("color")) {
                        out.write("\u001B[31mred\u001B[0m\r\n> ".getBytes(StandardCharsets.US_ASCII));
                    } else if (text.equals("cyr")) {
                        out.write("Привет\r\n> ".getBytes("windows-1251"));
                    } else {
                        out.write(("you said: " + text.toUpperCase() + "\r\n> ").getBytes(StandardCharsets.US_ASCII));
                    }
                } else if (b < 32 && b != '\r') {
                    out.write(("<ctrl " + b + ">\r\n").getBytes(StandardCharsets.US_ASCII));
                } else if (b != '\r') {
                    line.write(b);
                }
                // Flushed after every byte, so each reply reaches the client at once.
                out.flush();
            }
        } catch (IOException ended) {
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
