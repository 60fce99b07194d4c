/*
 * ServerAccount holds one server account's credentials and flags and converts between three forms.
 * The map form uses toAccountProperties() and the AccountProperties constructor. The flat string
 * form, joined with a "*~%~*" delimiter, uses serialize() and the String constructor. The map and
 * string forms order the fields differently, so serialize() and the String constructor must keep
 * matching positions.
 */
package ch.penta.securebox;

import ch.penta.securebox.util.PathUtils;

public class ServerAccount {
    private String account;
    private String server;
    private String password;
    private String remoteAns;
    private String os;
    private String isAdmin;
    private String deviceCodeToken;
    private String adminApproval;
    private String ssoCookies;
    private String accountType;
    private String isDefault;

    public String getAccount() {
        return this.account;
    }

    public String getServer() {
        return this.server;
    }

    /**
     * Fields that were never set are stored as null values. The os field uses the upper-case key
     * "OS".
     */
    public AccountProperties toAccountProperties() {
        AccountProperties props = new AccountProperties();
        props.put("account", this.account);
        props.put("server", this.server);
        props.put("password", this.password);
        props.put("remoteans", this.remoteAns);
        props.put("OS", this.os);
        props.put("isadmin", this.isAdmin);
        props.put("devicecodetoken", this.deviceCodeToken);
        props.put("adminapproval", this.adminApproval);
        props.put("ssocookies", this.ssoCookies);
        props.put("accounttype", this.accountType);
        props.put("isdefault", this.isDefault);
        return props;
    }

    public String serialize() {
        // Fields are written in this order: account, server, password, deviceCodeToken,
        // adminApproval, remoteAns, os, isAdmin, ssoCookies, accountType, isDefault. A null field
        // becomes the text "null", and a value containing the delimiter would shift every later
        // field when read back.
        String acc = this.account + "*~%~*" + this.server + "*~%~*" + this.password + "*~%~*" + this.deviceCodeToken + "*~%~*" + this.adminApproval + "*~%~*" + this.remoteAns + "*~%~*" + this.os + "*~%~*" + this.isAdmin + "*~%~*" + this.ssoCookies + "*~%~*" + this.accountType + "*~%~*" + this.isDefault;
        return acc;
    }

    //setters
    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSsoCookies(String cookies) {
        this.ssoCookies = cookies;
    }


    //constructors
    public ServerAccount(){}

    /**
     * account and server get no default and may be null. remoteAns becomes "" when it is missing,
     * null or empty.
     */
    public ServerAccount(AccountProperties props) {
        this.account = props.get("account");
        this.server = props.get("server");
        this.remoteAns = props.get("remoteans");
        if (PathUtils.isNullOrEmpty(this.remoteAns)) {
            this.remoteAns = "";
        }
        // containsKey decides the default, so a key that is present but holds null keeps null.
        this.os = props.containsKey("OS") ? props.get("OS") : "";
        this.isAdmin = props.containsKey("isadmin") ? props.get("isadmin") : "";
        this.password = props.containsKey("password") ? props.get("password") : "";
        this.deviceCodeToken = props.containsKey("devicecodetoken") ? props.get("devicecodetoken") : "";
        this.adminApproval = props.containsKey("adminapproval") ? props.get("adminapproval") : "";
        this.ssoCookies = props.containsKey("ssocookies") ? props.get("ssocookies") : "";
        this.accountType = props.containsKey("accounttype") ? props.get("accounttype") : "";
        // isDefault falls back to "0", unlike the other defaults, which are "".
        this.isDefault = props.containsKey("isdefault") ? props.get("isdefault") : "0";
    }

    public ServerAccount(String s) {
        // The asterisks are escaped for the regex. String.split drops trailing empty pieces, so
        // "u*~%~*s*~%~*p" gives three parts (account u, server s, password p) and every later
        // field stays null.
        String[] accountProps = s.split("\\*~%~\\*");
        // Index i matches the position written by serialize(); any parts beyond index 10 are
        // ignored.
        for (int i = 0; i < accountProps.length; i++) {
            if (i == 0) {
                this.account = accountProps[0];
            }
            if (i == 1) {
                this.server = accountProps[1];
            }
            if (i == 2) {
                this.password = accountProps[2];
            }
            if (i == 3) {
                this.deviceCodeToken = accountProps[3];
            }
            if (i == 4) {
                this.adminApproval = accountProps[4];
            }
            if (i == 5) {
                this.remoteAns = accountProps[5];
            }
            if (i == 6) {
                this.os = accountProps[6];
            }
            if (i == 7) {
                this.isAdmin = accountProps[7];
            }
            if (i == 8) {
                this.ssoCookies = accountProps[8];
            }
            if (i == 9) {
                this.accountType = accountProps[9];
            }
            if (i == 10) {
                this.isDefault = accountProps[10];
            }
        }

    }
}
