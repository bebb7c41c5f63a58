/*
 * User profile record with name, email, photo url, key and a boxed cancelado flag.
 */
package app.model;

        public class UserProfile {

            public String displayName;
            public String email;
            public String photoURL;
            public String key;
            public Boolean cancelado;

            public UserProfile() {
            }

            /**
             * Copies each argument into its field; cancelado is a boxed Boolean and may be stored
             * as null.
             */
            public UserProfile(String displayName, String email, String photoURL, String key,
                               Boolean cancelado) {
                this.displayName = displayName;
                this.email = email;
                this.photoURL = photoURL;
                this.key = key;
                this.cancelado = cancelado;

            }

}
