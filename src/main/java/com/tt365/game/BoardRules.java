/*
 * Static rules over a GameState position grid of 9 columns (x) by 10 rows (y), where 0 is an empty
 * square, types below 8 belong to side 0, types 8 and up belong to side 1, and types 1 and 9 are
 * handled as the two kings. The move tests apply a move in place through setPiece, inspect the
 * result, and then restore both the origin and target values before returning. isKingsNotFacing is
 * the first check in both isMoveLegal and leavesKingInCheck, and a true result there makes either
 * of them return true at once.
 */
package com.tt365.game;

public final class BoardRules {
   /**
    * Types below 8 belong to side 0. Only type 7 with y above 4, or type 15 with y below 5, counts
    * as across the river.
    */
   public static boolean isSoldierAcrossRiver(final byte pieceType, final int y) {
      // For example, type 7 at y 5 and type 15 at y 4 both count; any other type returns false
      // whatever its row.
      return pieceType < 8 ? pieceType == 7 && y > 4 : pieceType == 15 && y < 5;
   }

   /**
    * Counts the pieces of each side and records where both kings stand.
    */
   public static void locateKings(final GameState state) {
      // Counts are held in bytes, and the 90 squares keep each count well under the byte limit.
      byte redCount = 0;
      byte blackCount = 0;

      for (byte y = 0; y < 10; y++) {
         for (byte x = 0; x < 9; x++) {
            final byte piece = state.position.copyGrid(x, y);
            if (piece != 0) {
               if (piece < 8) {
                  redCount++;
                  // A king square is written to cursor only when it is found, so with no type 1 or
                  // type 9 on the grid the earlier cursor values stay; if a type appears twice,
                  // the last square scanned (highest y, then highest x) wins.
                  if (piece == 1) {
                     state.position.cursor[0][0] = x;
                     state.position.cursor[0][1] = y;
                  }
               } else {
                  blackCount++;
                  if (piece == 9) {
                     state.position.cursor[1][0] = x;
                     state.position.cursor[1][1] = y;
                  }
               }
            }
         }
      }

      // phase[0] and phase[1] are overwritten on every call with the piece counts of side 0 and
      // side 1.
      state.position.phase[0] = redCount;
      state.position.phase[1] = blackCount;
   }

   public static byte sideOf(final int pieceType) {
      return pieceType < 8 ? (byte)0 : (byte)1; // piece types below 8 belong to side 0, the rest to side 1
   }

   /**
    * Maps side 1 types onto side 0 numbering, e.g. 15 becomes 7 and 9 becomes 1, and leaves types
    * below 8 unchanged.
    */
   public static byte toBaseType(final byte pieceType) {
      return pieceType >= 8 ? (byte)(pieceType - 8) : pieceType;
   }

   /**
    * With the move applied, returns true when a type 1 and a type 9 share a column with nothing
    * between them, or when neither is found; returns false when they are on different columns,
    * including when only one of them is found.
    */
   public static boolean isKingsNotFacing(final GameState state, final Move move) {
      final byte fromPiece = state.position.copyGrid(move.fromX, move.fromY);
      final byte toPiece = state.position.copyGrid(move.toX, move.toY);
      state.position.setPiece(move.fromX, move.fromY, (byte)0);
      state.position.setPiece(move.toX, move.toY, move.piece);
      byte redKingX = -1;
      byte redKingY = -1;

      // Only palace squares are scanned: columns 3 to 5 with rows 0 to 2 for type 1, and rows 9
      // down to 7 for type 9; a king outside those squares counts as not found.
      for (int y = 0; y < 3; y++) {
         for (int x = 3; x < 6; x++) {
            if (state.position.copyGrid(x, y) == 1) {
               redKingX = (byte)x;
               redKingY = (byte)y;
               break;
            }
         }
      }

      byte blackKingX = -1;
      byte blackKingY = -1;

      for (int y = 9; y > 6; y--) {
         for (int x = 3; x < 6; x++) {
            if (state.position.copyGrid(x, y) == 9) {
               blackKingX = (byte)x;
               blackKingY = (byte)y;
               break;
            }
         }
      }

      boolean not = false;

      if (redKingX != blackKingX) {
         not = false;
      } else if (redKingX == -1) {
         not = true;
      } else {
         boolean blocked = false;

         // Walks the shared column strictly between the two kings, e.g. kings at y 9 and y 0 on x
         // 4 check y 8 down to 1; adjacent kings check nothing, so they count as facing.
         for (int y = blackKingY - 1; y > redKingY; y--) {
            if (state.position.copyGrid(redKingX, y) != 0) {
               blocked = true;
               break;
            }
         }

         not = !blocked;
      }

      state.position.setPiece(move.fromX, move.fromY, fromPiece);
      state.position.setPiece(move.toX, move.toY, toPiece);
      return not;
   }

   /**
    * Returns true when the move leaves the kings facing, leaves the mover's own king attacked, or
    * leaves the other king unattacked while searchRoot scores above zero for the mover; only a
    * move with none of these returns false, and the grid is restored on every path.
    */
   public static boolean isMoveLegal(final GameState state, final Move move, final XiangqiBoard board) {
      if (isKingsNotFacing(state, move)) {
         return true;
      } else {
         // The side comes from the moving piece's type, not from any turn field.
         final int side = move.piece >= 8 ? 1 : 0;
         final byte fromPiece = state.position.copyGrid(move.fromX, move.fromY);
         final byte toPiece = state.position.copyGrid(move.toX, move.toY);
         state.position.setPiece(move.fromX, move.fromY, (byte)0);
         state.position.setPiece(move.toX, move.toY, move.piece);
         if (MoveGenerator.isKingAttacked(state, side)) {
            state.position.setPiece(move.fromX, move.fromY, fromPiece);
            state.position.setPiece(move.toX, move.toY, toPiece);
            return true;
         } else if (!MoveGenerator.isKingAttacked(state, 1 - side) && MoveSearcher.searchRoot(state, side, board) > 0) {
            state.position.setPiece(move.fromX, move.fromY, fromPiece);
            state.position.setPiece(move.toX, move.toY, toPiece);
            return true;
         } else {
            state.position.setPiece(move.fromX, move.fromY, fromPiece);
            state.position.setPiece(move.toX, move.toY, toPiece);
            return false;
         }
      }
   }

   /**
    * Both (x0, y0) and (x1, y1) must lie in columns 3 to 5 and in the three rows starting at
    * baseRow; a side above 8 gives rows 7 to 9, and any other value gives rows 0 to 2.
    */
   public static boolean isInPalace(final int x0, final int y0, final int x1, final int y1, final int side) {
      final byte baseRow = (byte)(7 * (side > 8 ? 1 : 0));
      return x0 > 2 && x0 < 6 && x1 > 2 && x1 < 6 && y0 >= baseRow + 0 && y0 < baseRow + 3 && y1 >= baseRow + 0 && y1 < baseRow + 3;
   }

   /**
    * Detect whether this move results in the side's general being under threat.
    */
   public static boolean leavesKingInCheck(final GameState state, final Move move) {
      // Kings facing each other after the move is reported the same as a check, without calling
      // isKingAttacked.
      if (isKingsNotFacing(state, move)) {
         return true;
      } else {
         int side = move.piece < 8 ? 0 : 1;

         byte fromPiece = state.position.copyGrid(move.fromX, move.fromY);
         byte toPiece = state.position.copyGrid(move.toX, move.toY);

         state.position.setPiece(move.fromX, move.fromY, (byte)0);
         // Simulate moving the chess piece.
         state.position.setPiece(move.toX, move.toY, move.piece);

         boolean isCheck = MoveGenerator.isKingAttacked(state, side);

         // Time to recover the change.
         state.position.setPiece(move.fromX, move.fromY, fromPiece);
         state.position.setPiece(move.toX, move.toY, toPiece);

         return isCheck;
      }
   }
}
