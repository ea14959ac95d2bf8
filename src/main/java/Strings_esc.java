/**
 * Holds the Spanish text, loaded when the language is "es" and Region is "NA". The constructor
 * moves the intro paragraph, pause label and two-part key prompt into the inherited lines, footer,
 * title and subtitle slots. It then nulls its own copies except pauseLabel, so later code must
 * read the inherited fields.
 */
public class Strings_esc
  extends StringTable
{
  public String[] introText = { "Bienvenido a mi pequeña actividad. ¡Tienes la suerte y la oportunidad de ser como Yo, Fex! Causando problemas en la residencia de los Polyethyl. Me encanta destruir las patéticas casas Plastik. Recoge objetos de la casa de los Polyethyl y utilízalos para destruir el lugar. Debes arruinar su hermosa casa. Ten cuidado con el sonámbulo Roland Polyethyl. No te acerques mucho a él. A Roland no le gusta nuestro plan de demolición, y si despierta, serás capturado y se acabará la diversión. Ponle trampas a Roland con cosas de la casa. Las trapas molestarán a Roland mientras camina dormido. Si logras que Roland se tropiece, se resbale o se atore, recibirás puntos extra. ¡Veamos que tantos problemas puedes crear!" };
  public String pressAnyKey = "Presiona cualquier";
  public String keyPrompt = "tecla, ¡ahora!";
  public String pauseLabel = "Pausa";
  
  public Strings_esc()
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
