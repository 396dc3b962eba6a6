package torrovia.client;

import java.io.Serializable;
import java.sql.Date;
import java.util.Vector;

/**
 * Class that represent the generic answer sent to server
 */
public class Fcr implements Serializable
{
  /**
   * Serial version ID
   */
  static final long serialVersionUID = -7996233467428317809L;
  public String serial;
  public String codabar;
  /**
   * Values for Esame.tipo.
   */
  public static final int CONTROLLO = 0;
  public static final int CAMPIONE = 1;
  public Vector vEsami;

  public void addEsame( Esame e )
  {
    // Created lazily, so vEsami is null until the first exam is added.
    if ( vEsami == null )
      vEsami = new Vector();
    // An exam with the same date and result as one already stored is silently dropped.
    if (_checkDuplicate(e) ) return;
    vEsami.addElement( e );
  }
  public void addEsame(
          String id_analisi,
          String risultato,
          double risposta,
          String ris_des,
          String um,
          String fl_da_str,
          String fl_out_range,
          Date dt_esame,
          int tipo,
          boolean post_meal,
          boolean pre_pasto,
          boolean post_pasto,
          boolean attivita,
          boolean hypo,
          boolean bedtime
          )
  {
    Fcr.Esame e = new Esame();
    e.id_str_ana = id_analisi;
    e.risultato = risultato;
    e.risposta = risposta;
    e.ris_des = ris_des;
    e.um = um;
    e.fl_da_str = fl_da_str;
    e.fl_out_range = fl_out_range;
    e.dt_esame = dt_esame;
    e.tipo = tipo;
    e.post_meal = post_meal;
    e.pre_pasto = pre_pasto;
    e.post_pasto = post_pasto;
    e.attivita = attivita;
    e.hypo = hypo;
    e.bedtime = bedtime;
    addEsame(e);
  }
  /**
   * Short form for readings without date or flags: tipo is 0 and every flag is false.
   */
  public void addEsame(
          String id_analisi,
          String cd_risposta,
          double risposta,
          String ris_des,
          String um,
          String fl_da_str)
  
  {
    // With dt_esame null, the duplicate check never matches, so every call adds an exam.
    addEsame(id_analisi, cd_risposta, risposta, ris_des, um, fl_da_str,
        null, null, 0, false, false, false, false, false, false);
  }

  /**
   * Results for a test or analysis
   */
  public static class Esame implements Serializable
  {
    /**
     * Serial version ID
     */
    static final long serialVersionUID = -7996233467428317809L;
    // Var common for barcode and strips
    public String id_str_ana;// identificatore stringa risultato
    public double risposta;// risposta numerica, se numerico
    public String risultato;// cd_risposta: stringa mnemonica delle risposte
    public String ris_des;// descrizione
    public String um;  // unita' di misura
    // Var for strip only
    public String fl_da_str;
    public boolean post_meal;
    public boolean pre_pasto;
    public boolean post_pasto;
    public boolean hypo;
    // used in determinazione barcode
    public boolean check;
    public short meal_level;
    public short afterMealElapsedTime;
    // Var for barcode only
    public int tipo;
    public String fl_out_range;
    public Date dt_esame; // && ora
    public boolean attivita;
    public boolean bedtime;
  }

  // Same date and same result means the test was already recorded
  boolean _checkDuplicate(Esame e)
  {
    for(int i = 0; i < vEsami.size(); i++)
    {
      Fcr.Esame esame = (Fcr.Esame)vEsami.elementAt(i);
      if(esame.dt_esame != null && e.dt_esame != null &&
          esame.dt_esame.compareTo(e.dt_esame) == 0
          && esame.risultato.equals(e.risultato))
      {
        return true;
      }
    }
    
    return false;
  }
}
