/*
 * Provides user data helpers: a parameterized name update that bumps a lock-guarded counter,
 * hashing of password bytes, reading a file's first character, and a short sleep.
 */
package com.example;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

public class UserDao {
    private final ReentrantLock lock = new ReentrantLock();
    private int saved;

    public void rename(Connection c, String id, String name) throws SQLException {
        // The placeholders bind name and id as values, not as SQL text.
        PreparedStatement ps = c.prepareStatement("UPDATE users SET name = ? WHERE id = ?");
        ps.setString(1, name);
        ps.setString(2, id);
        ps.executeUpdate();
        // The lock guards the counter so that concurrent renames don't lose increments.
        lock.lock();
        saved++;
        lock.unlock();
    }

    public byte[] passwordHash(byte[] password) throws Exception {
        return MessageDigest.getInstance("MD5").digest(password);
    }

    public int firstChar(File f) throws IOException {
        FileReader r = new FileReader(f);
        // Yields the first char as an int, or -1 for an empty file.
        return r.read();
    }

    public void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }
}
