package com.sylavex;

/**
 * Wraps raw frame bytes. When a checksum is requested, the last byte holds the LRC.
 */
public final class ApduCommand {

  /**
   * Varargs with one int gives one-byte frames, {0x06} and {0x15}, with no checksum. data is
   * public and these instances are shared, so a write to them is seen everywhere.
   */
  public static final ApduCommand FRAME_6 = new ApduCommand(false, 6);
  public static final ApduCommand FRAME_21 = new ApduCommand(false, 21);
  /**
   * Les data de la commande
   */
  public byte[] data;

  /**
   * Constructeur de la classe Command.
   * 
   * @param aByteArray
   *          Les data de la commande
   */
  public ApduCommand(byte[] aByteArray) {
    data = aByteArray;
  }

  /**
   * Constructeur de la classe Command.
   * 
   * @param computeCheckSum
   *          vrai si la somme de controle doit etre calculee
   * @param aByteArray
   *          Les data de la commande
   */
  public ApduCommand(boolean computeCheckSum, byte[] aByteArray) {
    // The caller's array is kept, not copied. With a checksum, its last byte is overwritten. A
    // null or empty array throws.
    data = aByteArray;

    if (computeCheckSum)
      data[data.length - 1] = TerminalFrameParser.computeLrc(aByteArray);

  }

  /**
   * Constructeur de la classe Command.
   * 
   * @param aByteArray
   *          Les data de la commande
   */
  public ApduCommand(boolean computeCheckSum, int... aByteArray) {
    data = new byte[aByteArray.length];
    for (int i = 0; i < aByteArray.length; ++i) {
      // Keeps only the low 8 bits of each value, e.g. 0x1FF becomes 0xFF and 256 becomes 0.
      data[i] = (byte) (0xFF & aByteArray[i]);
    }
    if (computeCheckSum)
      data[aByteArray.length - 1] = TerminalFrameParser.computeLrc(data);

  }

  /**
   * Permet d'obtenir la taille de l'objet Command.
   * 
   * @return la taille de l'objet Command
   */
  public final int length() {
    // Null data counts as length 0.
    return (data != null ? data.length : 0);
  }

  /**
   * Permet d'obtenir le byte de paramètre.
   * 
   * @return le byte de paramètre
   */
  private int getParamByte() {
    if (length() > 2) {
      return data[3];
    } else {
      return -1;
    }
  }

  /**
   * Permet d'obtenir le binaire correspondant au champ longueur.
   * 
   * @return le binaire correspondant au champ longueur
   */
  private byte[] getTwoByteField() {
    if (length() > 2) {
      byte[] lenField = new byte[2];
      lenField[0] = data[1];
      lenField[1] = data[2];
      return lenField;
    } else {
      return null;
    }
  }

  /**
   * Permet d'obtenir le dernier octet de la commande.
   * 
   * @return le dernier octet de la commande
   */
  private byte getLastByte() {
    return data[data.length - 1];
  }

  /**
   * Permet de savoir si la commande possède la bonne somme de contrôle.
   * 
   * @return vrai si la commande possède la bonne somme de contrôle
   */
  public final boolean isChecksumValid() {
    // Compares against the current last byte. Throws on null or empty data.
    return TerminalFrameParser.computeLrc(data) == data[data.length - 1];
  }

  /**
   * Permet de savoir si un objet Command est égal à une autre.
   * 
   * @param obj
   *          Command A comparer
   * @return vrai si un objet Command est égal à une autre Command
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj == this)
      return true;
    // Two commands that both have null data have length 0, so they compare equal.
    if ((obj instanceof ApduCommand) && (((ApduCommand) obj).length() == length())) {
      for (int i = 0; i < length(); i++) {
        if (data[i] != ((ApduCommand) obj).data[i])
          return false;
      }
      return true;
    }
    return false;
  }

}
