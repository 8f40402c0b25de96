package com.norrera.vimebato.data;

/**
 * The Facebook account that LoginActivity sends to login.php: its app id ("f" + Facebook id) and name.
 */
public class User {

    private String idApi;
    private String nameUser;

    public String getIdApi() {
        return idApi;
    }

    public void setIdApi(String idApi) {
        this.idApi = idApi;
    }

    public String getNameUser() {
        return nameUser;
    }

    public void setNameUser(String nameUser) {
        this.nameUser = nameUser;
    }
}
