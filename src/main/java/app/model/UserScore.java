/*
 * Score record pairing a user name and email with two double score values.
 */
package app.model;

        public class UserScore {

            public String username;
            public String email;
            public double pontuacaon;
            public double pontuacaop;


            public UserScore() {
            }



            /**
             * Both scores are primitive doubles, so an empty-constructed instance reports 0.0 for
             * each.
             */
            public UserScore(String username, String email, double pontuacaon, double pontuacaop){
                this.username = username;
                this.email = email;
                this.pontuacaon = pontuacaon;
                this.pontuacaop = pontuacaop;
            }

}
