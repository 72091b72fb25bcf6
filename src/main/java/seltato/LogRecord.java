package seltato;

import java.util.Date;

/**
 * Stellt einen Log-Datensatz dar.
 */
public interface LogRecord
{
  /**
   * Datensatz zurücksetzen, um ihn wieder verwenden zu können.
   */
  public void reset();

  /**
   * Der neue Thread-Name.
   * 
   * @param threadName Der Thread-Name
   */
  public void setThreadName( String threadName );

  /**
   * Der Name des Threads, der diesen Eintrag ausgelöst hat.
   * 
   * @return Der Name des Threads
   */
  public String getThreadName();

  /**
   * Die Log-Nachricht für diesen Eintrag setzen.
   * 
   * @param message Die neue Nachricht
   */
  public void setMessage( String message );


  /**
   * Die Nachricht des Eintrags auslesen.
   * 
   * @return Die Log-Nachricht
   */
  public String getMessage();


  /**
   * Den Log-Level für diesen Eintrag setzen.
   * 
   * @param level Der neue Log-Level
   */
  public void setLevel( Integer level );

  /**
   * Der Level für diesen Eintrag auslesen.
   * 
   * @return Der Log-Level
   */
  public Integer getLevel();

  
  /**
   * Den Zeitstempel für diesen Eintrag setzen.
   * 
   * @param timestamp Der neue Zeitstempel
   */
  public void setTimestamp( Date timestamp );

  /**
   * Für das Auslesen der Zeit, wann der Log-Eintrag erstellt wurde.
   * 
   * @return Der log-Zeitstempel
   */
  public Date getTimestamp();

  /**
   * Auslesen, ob der Eintrag markiert ist.
   * 
   * @return Aussage, ob der Eintrag markiert ist.
   */
  public boolean isFlagged();
}
