/*
 * Quiz question record holding an alternative, the question text, the correct answer, an
 * explanation and a question number, all as strings.
 */
package app.model;

        public class QuizQuestion {

            public String alternativa;
            public String pergunta;
            public String rcerta;
            public String explicacao;
            public String perguntaNumero;



            public QuizQuestion() {
            }

            /**
             * Assigns each argument to the field of the same name without checks; the empty
             * constructor leaves every field null.
             */
            public QuizQuestion(String alternativa, String pergunta, String rcerta, String explicacao,
                                String perguntaNumero) {

                this.alternativa = alternativa;
                this.pergunta = pergunta;
                this.rcerta = rcerta;
                this.explicacao = explicacao;
                this.perguntaNumero = perguntaNumero;

            }

}
