/*
 * Quiz progress record with a photo, id, subtitle, title, last question and two score values, all
 * public and mutable.
 */
package app.model;

        public class QuizProgress {

            public double pontuacaop;
            public String foto;
            public String id;
            public String subtitulo;
            public String titulo;
            public String perguntalast;
            public double pontuacaopT;



            public QuizProgress() {
            }

            /**
             * The argument order differs from the field order: foto comes first and both scores
             * come last. The two double scores default to 0.0 when the empty constructor is used.
             */
            public QuizProgress( String foto, String id, String subtitulo, String titulo, String perguntalast, double pontuacaop,
                                 double pontuacaopT){


                this.foto =foto;
                this.id = id;
                this.subtitulo = subtitulo;
                this.titulo = titulo;
                this.perguntalast = perguntalast;
                this.pontuacaop = pontuacaop;
                this.pontuacaopT = pontuacaopT;


            }

}
