/*
 * Sums (x - y)² / y over pairs added after reset; a pair whose y is zero adds nothing and sets
 * flag to 2.
 */
package com.selnotia.formula;

class ChiSquareAccumulator
      extends PairAccumulator {
   double chiSquare;
   short flag;

   @Override
   void reset() {
         chiSquare = 0;
         flag = 0;
   }

   @Override
   void add(double x, double y) {
         if (y == 0.0) {
               if (flag == 0) {
                     flag = 2;
               }
         }
         else {
               double t = x - y;
               // For example, x=5 and y=4 add 1/4, which is 0.25.
               chiSquare += (t * t) / y ;
         }
   }

   @Override
   void finish(CellRange cr) {

   }

}
