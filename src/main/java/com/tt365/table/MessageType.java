/*
 * Splits a one-byte message type into a level and a code and picks a label for it. Values 87 and
 * 88 map to level 4, label "w" and codes 17 and 18.
 */
package com.tt365.table;

public final class MessageType {
   public static byte typeAck = 11;
   public static byte typeData = 12;
   public static byte typeControl = 13;
   public static byte typeHeartbeat = 17;
   public static byte typeReply = 18;
   public static byte typeFlagA = 87;
   public static byte typeFlagB = 88;
   public String label = "s";
   public byte level = 0;
   public byte version = 1;
   public byte rawType;
   public byte sendCode;
   public byte recvCode;

   public MessageType(byte rawType) {
      this.rawType = rawType;
      if(this.rawType == typeFlagB) {
         this.recvCode = typeReply;
         this.sendCode = typeReply;
         this.level = 4;
         this.label = "w";
      } else if(this.rawType == typeFlagA) {
         this.recvCode = typeHeartbeat;
         this.sendCode = typeHeartbeat;
         this.level = 4;
         this.label = "w";
      } else {
         // Example: rawType 40 gives level 2, code 40 - 34 = 6 and label suitCodes[1]; the index 3
         // - level stays in 0..3 only for rawType -16..67.
         this.level = (byte)(this.rawType / 17);
         this.recvCode = (byte)(this.rawType - this.level * 17);
         this.sendCode = this.recvCode;
         this.label = CardRenderer.suitCodes[3 - this.level];
      }

   }

   /**
    * Copies every field except version, so a copy keeps version 1.
    */
   public MessageType(MessageType other) {
      this.label = other.label;
      this.recvCode = other.recvCode;
      this.sendCode = other.sendCode;
      this.level = other.level;
      this.rawType = other.rawType;
   }
}
