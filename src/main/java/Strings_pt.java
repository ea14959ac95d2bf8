/**
 * Holds the Portuguese text, loaded by class name when the locale language is "pt". The
 * constructor copies the intro paragraph, pause label and two-part key prompt into the inherited
 * lines, footer, title and subtitle slots. It then nulls its own fields except pauseLabel, so only
 * the inherited slots hold the text.
 */
public class Strings_pt
  extends StringTable
{
  public String[] introText = { "Bem-vindo à  minha pequena atividade. Sortudo(a)! Você se passa por mim, Fex, causando problemas na residência Poplyethyl. Eu adoro destruir casas patéticas de Plastik. Pegar alguns ítens na casa de Polyethyl e usá-los para destruir o lugar. Você deve destruir esta linda casa. Mas preste atenção para o sonâmbulo Roland Polyethyl. Não chegue muito perto dele. Roland acaba com a alegria da destruição. Se Roland acordar, você vai ser pego e o artifício ativará. Coloque armadilhas para Roland com coisas na casa. As armadilhas vão atormentar Roland enquanto ele dorme. Pontos extras são dados por fazer Roland escorregar, tropeçar ou tomar um choque. Vamos ver quão encrenqueiro você realmente é." };
  public String pressAnyKey = "Pressione qualquer";
  public String keyPrompt = "tecla, agora!";
  public String pauseLabel = "Pausa";
  
  public Strings_pt()
  {
    lines = introText;
    footer = pauseLabel;
    title = pressAnyKey;
    subtitle = keyPrompt;
    
    introText = null;
    pressAnyKey = null;
    keyPrompt = null;
  }
}
