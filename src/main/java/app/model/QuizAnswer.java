/*
 * Quiz answer record with four option strings a to d, plus explanation, correct-answer, title and
 * question id fields, all public and mutable.
 */
package app.model;

        public class QuizAnswer {

            public String a;
            public String b;
            public String c;
            public String d;
            public String explicacao;
            public String rcerta;
            public String titulo;
            public String perguntaid;



            public QuizAnswer() {
            }

            /**
             * optionA to optionD fill fields a to d in that order. Every value is stored as given,
             * with no check that rcerta matches one of the four options.
             */
            public QuizAnswer(String optionA, String optionB, String optionC, String optionD,
                                String explicacao, String rcerta, String titulo, String perguntaid) {

                this.a = optionA;
                this.b = optionB;
                this.c = optionC;
                this.d = optionD;
                this.explicacao = explicacao;
                this.rcerta = rcerta;
                this.titulo = titulo;
                this.perguntaid = perguntaid;

            }

}
