/*
 * Verse media record holding a text, a second text, a video value and the book, version and
 * chapter they belong to.
 */
package app.model;

        public class VerseMedia {

            public String texto;
            public String vtexto;
            public String video;
            public String vlivro;
            public String vver;
            public Integer vcap;

            public VerseMedia() {
            }

            /**
             * Assigns each argument to the field of the same name; vcap is a boxed Integer and may
             * be null.
             */
            public VerseMedia(String texto, String vtexto, String video, String vlivro,
                              String vver, Integer vcap) {

                this.texto = texto;
                this.vtexto = vtexto;
                this.video = video;
                this.vlivro = vlivro;
                this.vver = vver;
                this.vcap = vcap;

            }

}
