/*
 * Holds one prayer request as a Firebase database record with public fields;
 * @IgnoreExtraProperties makes Firebase skip stored keys that have no matching field.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class PrayerRequest {

    public String emailfrom;
    public String nome;
    public String oracao;
    public long data;
    public boolean lida;
    public String tokenid;
    public boolean notificacao;

    /**
     * Firebase needs this no-argument constructor to build instances when it reads records.
     */
    public PrayerRequest() {
    }

    public PrayerRequest(String oracao, String emailfrom, String nome, long data, boolean lida, String tokenid, boolean notificacao) {
        this.oracao = oracao;
        this.data = data;
        this.emailfrom = emailfrom;
        this.nome = nome;
        this.lida = lida;
        this.tokenid= tokenid;
        this.notificacao = notificacao;
    }

}
