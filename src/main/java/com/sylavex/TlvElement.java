/*
 * Holds one tag-length-value record in three public fields and measures how many hex characters an
 * encoded tag takes within a hex string. parseTagSize reads the tag one byte, or two hex
 * characters, at a time. A first byte whose low five bits are all set means more tag bytes follow,
 * and each later byte with its top bit set means yet another follows, up to four bytes in all. The
 * result is counted in hex characters, so a caller can add it to the offset to reach whatever
 * follows the tag.
 */
package com.sylavex;

public final class TlvElement {
   private static int resourceId1 = 14672129;
   private static int resourceId2 = 14672642;
   private static int resourceId3 = 14672131;
   private static int resourceId4 = 14672646;
   private static int resourceId5 = 14672647;
   private static int resourceId6 = 14672648;
   private static int resourceId7 = 14672657;
   private static int resourceId8 = 14672658;
   private static int resourceId9 = 14672659;
   private static int resourceId10 = 14672660;
   private static int resourceId11 = 14672661;
   private static int resourceId12 = 14672406;
   private static int resourceId13 = 14672663;
   private static int resourceId14 = 14672664;
   private static int resourceId15 = 14672409;
   private static int resourceId16 = 14672158;
   private static int resourceId17 = 14672160;
   private static int resourceId18 = 14672161;
   private static int resourceId19 = 14672162;
   private static int resourceId20 = 14672675;
   private static int resourceId21 = 14672676;
   private static int resourceId22 = 14672677;
   private static int resourceId23 = 14672678;
   private static int resourceId24 = 14672680;
   private static int resourceId25 = 14672425;
   private static int resourceId26 = 14672426;
   private static int resourceId27 = 14672427;
   private static int resourceId28 = 14672428;
   private static int resourceId29 = 14672685;
   private static int resourceId30 = 14672430;
   private static int resourceId31 = 14672175;
   private static int resourceId32 = -2064003;
   private static int resourceId33 = 14672688;
   private static int resourceId34 = 14672689;
   private static int resourceId35 = 14672434;
   private static int resourceId36 = 14672435;
   private static int resourceId37 = 14672692;
   private static int resourceId38 = 14672693;
   private static int resourceId39 = 14672694;
   private static int resourceId40 = 14672695;
   private static int resourceId41 = 14672696;
   private static int resourceId42 = 14672697;
   private static int resourceId43 = 14672698;
   private static int resourceId44 = 14672443;
   private static int resourceId45 = 14672700;
   private static int resourceId46 = 14672701;
   private static int resourceId47 = 14672702;
   private static int resourceId48 = 14672703;
   private static int resourceId49 = 16769856;
   private static int resourceId50 = 14672449;
   private static int resourceId51 = 14672450;
   private static int resourceId52 = 14672451;
   private static int resourceId53 = 14672708;
   private static int resourceId54 = 14672709;
   private static int resourceId55 = 14672710;
   private static int resourceId56 = 14672711;
   private static int resourceId57 = 14672456;
   private static int resourceId58 = 14672713;
   private static int resourceId59 = 14672458;
   private static int resourceId60 = 14672715;
   private static int resourceId61 = 14672716;
   private static int resourceId62 = 14672205;
   private static int resourceId63 = 16769870;
   private static int resourceId64 = 14672719;
   private static int resourceId65 = 14672720;
   private static int resourceId66 = 14672721;
   private static int resourceId67 = 16769874;
   private static int resourceId68 = 16769875;
   private static int resourceId69 = 16769876;
   private static int resourceId70 = 16769877;
   private static int resourceId71 = 16769878;
   private static int resourceId72 = 16769879;
   private static int resourceId73 = 16769880;
   private static int resourceId74 = 14672729;
   private static int resourceId75 = 14672474;
   private static int resourceId76 = 14672475;
   private static int resourceId77 = 14672476;
   private static int resourceId78 = 14672477;
   private static int resourceId79 = 14672734;
   private static int resourceId80 = 14672223;
   private static int resourceId81 = 14672736;
   private static int resourceId82 = 14672737;
   private static int resourceId83 = 14672738;
   private static int resourceId84 = 14672483;
   private static int resourceId85 = 16769892;
   private static int resourceId86 = 14672485;
   private static int resourceId87 = 14672486;
   private static int resourceId88 = 14672487;
   private static int resourceId89 = 14672488;
   private static int resourceId90 = 14672489;
   private static int resourceId91 = 14672746;
   private static int resourceId92 = 14672747;
   private static int resourceId93 = 16769900;
   private static int resourceId94 = 16769901;
   private static int resourceId95 = 14672750;
   private static int resourceId96 = 14672751;
   private static int resourceId97 = 14672496;
   private static int resourceId98 = 14672497;
   private static int resourceId99 = 14672242;
   private static int resourceId100 = 14672755;
   private static int resourceId101 = 14672756;
   private static int resourceId102 = 14672757;
   private static int resourceId103 = 14672758;
   private static int resourceId104 = 16769911;
   private static int resourceId105 = 14672760;
   private static int resourceId106 = 14672761;
   private static int resourceId107 = 14672506;
   private static int resourceId108 = 16769147;
   private static int resourceId109 = 14672508;
   private static int resourceId110 = 14672509;
   private static int resourceId111 = 14672510;
   private static int resourceId112 = 14672767;
   private static int resourceId113 = -538803968;
   private static int resourceId114 = -538803967;
   private static int resourceId115 = -2064126;
   private static int resourceId116 = -538869501;
   private static int resourceId117 = -538803964;
   private static int resourceId118 = -538869499;
   private static int resourceId119 = -538869498;
   private static int resourceId120 = -538738425;
   private static int resourceId121 = -538803960;
   private static int resourceId122 = -538803959;
   private static int resourceId123 = -538803958;
   private static int resourceId124 = -538738421;
   private static int resourceId125 = -538803956;
   private static int resourceId126 = -2064115;
   private static int resourceId127 = -538738418;
   private static int resourceId128 = -538738417;
   private static int resourceId129 = -538738416;
   private static int resourceId130 = -2064111;
   private static int resourceId131 = -538738414;
   private static int resourceId132 = -538869478;
   private static int resourceId133 = -538738405;
   private static int resourceId134 = -538738404;
   private static int resourceId135 = -538738400;
   private static int resourceId136 = -538738399;
   private static int resourceId137 = -538803934;
   private static int resourceId138 = -538738397;
   private static int resourceId139 = -538738396;
   private static int resourceId140 = -538738395;
   private static int resourceId141 = -2064090;
   private static int resourceId142 = -538738393;
   private static int resourceId143 = -538738392;
   private static int resourceId144 = -2064085;
   private static int resourceId145 = -2064084;
   private static int resourceId146 = -538738387;
   private static int resourceId147 = -538738382;
   private static int resourceId148 = -538738381;
   private static int resourceId149 = -538738380;
   private static int resourceId150 = -538803626;
   private static int resourceId151 = -538803914;
   private static int resourceId152 = -538738378;
   private static int resourceId153 = -538869449;
   private static int resourceId154 = -538738376;
   private static int resourceId155 = -2064071;
   private static int resourceId156 = -538869443;
   private static int resourceId157 = -538803909;
   private static int resourceId158 = -538803908;
   private static int resourceId159 = -538738370;
   private static int resourceId160 = -538738369;
   private static int resourceId161 = -2064064;
   private static int resourceId162 = -2064063;
   private static int resourceId163 = -538738366;
   private static int resourceId164 = -538738365;
   private static int resourceId165 = -538738364;
   private static int resourceId166 = -538869435;
   private static int resourceId167 = -538738362;
   private static int resourceId168 = -538738361;
   private static int resourceId169 = -538738360;
   private static int resourceId170 = -538738359;
   private static int resourceId171 = -538738358;
   private static int resourceId172 = -538803893;
   private static int resourceId173 = -538738356;
   private static int resourceId174 = -538803888;
   private static int resourceId175 = -538738351;
   private static int resourceId176 = -2064046;
   private static int resourceId177 = -538738349;
   private static int resourceId178 = -538738348;
   private static int resourceId179 = -538738347;
   private static int resourceId180 = -538803882;
   private static int resourceId181 = -538803881;
   private static int resourceId182 = -538738344;
   private static int resourceId183 = -2064039;
   private static int resourceId184 = -538738342;
   private static int resourceId185 = -538738341;
   private static int resourceId186 = -538738340;
   private static int resourceId187 = -538803875;
   private static int resourceId188 = -538738338;
   private static int resourceId189 = -538803873;
   private static int resourceId190 = -2064032;
   private static int resourceId191 = -538803871;
   private static int resourceId192 = -538738334;
   private static int resourceId193 = -538803869;
   private static int resourceId194 = -538738332;
   private static int resourceId195 = -538738331;
   private static int resourceId196 = -538869402;
   private static int resourceId197 = -538803865;
   private static int resourceId198 = -538803864;
   private static int resourceId199 = -538803863;
   private static int resourceId200 = -538869398;
   private static int resourceId201 = -538869397;
   private static int resourceId202 = -538738324;
   private static int resourceId203 = -538738323;
   private static int resourceId204 = -538738322;
   private static int resourceId205 = -538738320;
   private static int resourceId206 = -2064006;
   private static int resourceId207 = -538738309;
   private static int resourceId208 = -538738308;
   public int tag;
   public int length;
   public byte[] value;

   /**
    * Stores the arguments as given: length is not checked against value.length, and value is not
    * copied, so later changes to the caller's array show through this element.
    */
   public TlvElement(int tag, int length, byte[] value) {
      this.tag = tag;
      this.length = length;
      this.value = value;
   }

   /**
    * Leaves tag and length at 0 and value null for the caller to fill in afterwards.
    */
   public TlvElement() {
   }

   // Returns the number of hex characters taken by the tag at offset: 0 if too short, -1 on error.
   public static int parseTagSize(String hex, int offset) {
      // A null string is an error, unlike a string that is merely too short to hold a tag.
      if (hex == null) {
         return -1;
      } else if (hex.length() < offset + 2) {
         return 0;
      } else {
         byte[] tagByte;
         // offset counts hex characters, not bytes. HexCodec.decode is asked for one byte from the
         // two characters at offset, and any result other than 1 is treated as a failure. The
         // one-byte array is reused for every later byte, so tagByte[0] always holds the byte just
         // decoded.
         if (HexCodec.decode(tagByte = new byte[1], 0, hex, offset, 1) != 1) {
            return -1;
         } else if ((tagByte[0] & 31) != 31) {
            return 2;
         } else if (hex.length() < (offset += 2) + 2) {
            return -1;
         } else if (HexCodec.decode(tagByte, 0, hex, offset, 1) != 1) {
            return -1;
         } else if ((tagByte[0] & 128) != 128) {
            return 4;
         } else if (hex.length() < (offset += 2) + 2) {
            return -1;
         } else if (HexCodec.decode(tagByte, 0, hex, offset, 1) != 1) {
            return -1;
         } else if ((tagByte[0] & 128) != 128) {
            return 6;
         } else if (hex.length() < (offset += 2) + 2) {
            return -1;
         } else if (HexCodec.decode(tagByte, 0, hex, offset, 1) != 1) {
            return -1;
         } else {
            // The fourth byte must end the tag. If its top bit is also set, a fifth byte would be
            // needed, and that is rejected with -1. For example, "DF818101" gives 8, while
            // "DF81818181" gives -1.
            return (tagByte[0] & 128) != 128 ? 8 : -1;
         }
      }
   }
}
