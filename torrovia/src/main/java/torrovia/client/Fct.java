/*
 * A serializable list of accesses, each holding identifying data and a vector of tests. addAccesso
 * creates the list on first use, appends a new Accesso with an empty test vector and returns it
 * for the caller to fill. addEsame then appends tests to that access.
 */
package torrovia.client;

import java.io.Serializable;
import java.sql.Date;
import java.util.Vector;

/**
 * List of accesses, each with its tests
 */
public class Fct implements Serializable
{
  /**
   * Serial version ID
   */
  static final long serialVersionUID = -8006233467428317809L;
  /**
   * Null until the first addAccesso call.
   */
  public Vector vAccessi;

  public Accesso addAccesso()
  {
    if ( vAccessi == null )
      vAccessi = new Vector();

    Accesso accesso = new Accesso();
    accesso.esami = new Vector();

    vAccessi.addElement( accesso );
    return accesso;
  }

  /**
   * The access must come from addAccesso or already have its esami vector, because this method
   * does not create one.
   */
  public void addEsame( Accesso accesso, Esame esame )
  {
    accesso.esami.addElement( esame );
  }

  /**
   * A test or analysis
   */
  public static class Esame implements Serializable
  {
    /**
     * Serial version ID
     */
    static final long serialVersionUID = -8006233467428317809L;
    public String id_str_ana;
    public String descrizione;
  }

  public static class Accesso implements Serializable
  {
    /**
     * Serial version ID
     */
    static final long serialVersionUID = -8006233467428317809L;
    public int id_accesso;
    public short position;
    public String codabar;
    public String cognome;
    public String nome;
    public Date dt_nascita;
    public String sesso;
    public String id_reparto;
    public String tp_reparto;
    public Date dt_prelievo;
    public Vector esami;
  }
}
