package seltato;

/**
 * Die Einstellungen für Logging und Signatur-Freigabe
 */
public interface ClearanceSettings
{
  /**
   * @param defaultLevel Der Level, wenn nichts eingestellt ist
   * @return Der Log-Level
   */
  int getLogLevel( int defaultLevel );

  /** @return Ob in eine Datei geloggt wird */
  boolean isLogToFile();

  /** @return Der Name der Log-Datei */
  String getLogFileName();

  /** @return Das Log-Verzeichnis (oder null) */
  String getLogDirectory();

  /** @return Ob jeden Tag eine neue Log-Datei begonnen wird */
  boolean isDailyLogFile();

  /** @return Ob die Log-Datei das volle Datum im Namen trägt */
  boolean isFullDateSuffix();

  /** @return Ob nur Nachrichten des eigenen Threads in die Datei gehen */
  boolean isLogSameThread();

  /** @return Tage vor Ablauf des Zertifikats, ab denen gewarnt wird */
  int getValidityDays();

  /** @return Der Abstand der Zertifikatsprüfung in Sekunden */
  int getCheckIntervalSeconds();

  /** @return Ob OCSP geprüft werden muss */
  boolean isOcspEnabled();
}
