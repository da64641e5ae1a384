package org.nortavik.unixadmin.util;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A saved connection as stored in the "connections" table; the timeout is in milliseconds.
 */
public class Connection implements Serializable {

    private Integer id;
    private String name;
    private String protocol;
    private String login;
    private String password;
    private String address;
    private long port;
    private long timeout;
    private String pubKey;
    private String privKey;
    private String passphrase;
    private String charset;
    private String ftpMode;
    private String ftpsEncrMode;

    public Connection() {
    }

    public Connection(String name, String protocol, String login, String password, String address,
                      long port, long timeout) {
        this.name = name;
        this.protocol = protocol;
        this.login = login;
        this.password = password;
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * Values under DbInit's column names; the id is left out while it is unset, so an insert gets a
     * new one.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        if (id != null) {
            cv.put(DbInit.COLUMN_ID, id);
        }
        cv.put(DbInit.COLUMN_NAME, name);
        cv.put(DbInit.COLUMN_PROTOCOL, protocol);
        cv.put(DbInit.COLUMN_ADDRESS, address);
        cv.put(DbInit.COLUMN_PORT, port);
        cv.put(DbInit.COLUMN_TIMEOUT, timeout);
        cv.put(DbInit.COLUMN_LOGIN, login);
        cv.put(DbInit.COLUMN_PASSWORD, password);
        cv.put(DbInit.COLUMN_PUBKEY, pubKey);
        cv.put(DbInit.COLUMN_PRVKEY, privKey);
        cv.put(DbInit.COLUMN_PASSPHRASE, passphrase);
        cv.put(DbInit.COLUMN_CHARSET, charset);
        cv.put(DbInit.COLUMN_FTP_MODE, ftpMode);
        cv.put(DbInit.COLUMN_FTPS_ENCR_MODE, ftpsEncrMode);
        return cv;
    }

    /**
     * The address as a URI that VFS resolves: "sftp://host:22/path" from the lower-case protocol,
     * the host and path of the address (a typed http:// or https:// prefix is dropped) and the
     * port; for Local FS the typed path itself.
     */
    public String buildConnectionString() {
        if (protocol.equalsIgnoreCase("local fs")) {
            return address;
        }
        String host = getHost();
        return protocol.toLowerCase() + "://" + host + ":" + port + withoutScheme().substring(host.length());
    }

    /**
     * The host of the address, without a typed http:// or https:// prefix and without the folder
     * that may follow it.
     */
    public String getHost() {
        return withoutScheme().split("/")[0];
    }

    private String withoutScheme() {
        return address.replaceFirst("(?i)^https?://", "");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getPrivKey() {
        return privKey;
    }

    public void setPrivKey(String privKey) {
        this.privKey = privKey;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getFtpMode() {
        return ftpMode;
    }

    public void setFtpMode(String ftpMode) {
        this.ftpMode = ftpMode;
    }

    public String getFtpsEncrMode() {
        return ftpsEncrMode;
    }

    public void setFtpsEncrMode(String ftpsEncrMode) {
        this.ftpsEncrMode = ftpsEncrMode;
    }
}
