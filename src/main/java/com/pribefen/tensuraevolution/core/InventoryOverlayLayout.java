package com.pribefen.tensuraevolution.core;

/** Bounded overlay geometry for side panels around inventory screens. */
public record InventoryOverlayLayout(int leftX,int panelY,int leftWidth,int rightX,int rightWidth,
 int panelHeight,boolean fullLeft,boolean fullRight) {
 /** Width reserved for the JEI exclusion area on the right, chosen by screen width. */
 public static int jeiReservation(int width) {
  // Width breakpoints: 800 or more gives 174, 600 gives 120, 430 gives 84, and anything smaller
  // gives 66.
  return width >= 800 ? 174 : width >= 600 ? 120 : width >= 430 ? 84 : 66;
 }

 /** Never widen native inventories; at narrow sizes choose a left inset that still leaves both side frames room. */
 public static int inventoryLeft(int width,int nativeLeft,int nativeWidth,int reservation,boolean recipeVisible) {
  // With no reservation, or with the recipe book open, the inventory stays where it is.
  if(reservation<=0||recipeVisible)return nativeLeft;
  // Leaves a 6 px margin, the reservation and a 38 px gap. For example, width 400, reservation 66
  // and inventory 176 allow left up to 114, never below 6.
  if(width<430)return Math.max(6,Math.min(nativeLeft,width-6-reservation-38-nativeWidth));
  int desiredRight=width>=740?220:130; // Preferred right panel width.
  int latest=width-6-reservation-38-desiredRight-nativeWidth;
  // Wider screens slide left only to fit the preferred right panel, never below 88 unless the
  // native left is already smaller.
  int minimum=Math.min(nativeLeft,88);
  return Math.max(minimum,Math.min(nativeLeft,latest));
 }

 public static InventoryOverlayLayout of(int width,int height,int nativeLeft,int nativeTop,
  int nativeWidth,int nativeHeight) {
  return of(width,height,nativeLeft,nativeTop,nativeWidth,nativeHeight,0);
 }

 public static InventoryOverlayLayout of(int width,int height,int nativeLeft,int nativeTop,
  int nativeWidth,int nativeHeight,int reservation) {
  return bounded(width,height,nativeLeft,nativeTop,nativeWidth,nativeHeight,reservation,
   180,220,340);
 }

 public static InventoryOverlayLayout bounded(int width,int height,int nativeLeft,int nativeTop,
  int nativeWidth,int nativeHeight,int reservation,int maxLeft,int maxRight,
  int maxHeight) {
  // Side panels shrink to the space left beside the inventory instead of going off screen.
  int leftSpace=Math.max(0,nativeLeft-38);
  // The space between the inventory's right edge plus the 38 px gap and the 6 px margin, minus the
  // reservation.
  int rightSpace=Math.max(0,width-(nativeLeft+nativeWidth+38)-6-Math.max(0,reservation));
  int lw=Math.min(maxLeft,leftSpace-6);
  int rw=Math.min(maxRight,rightSpace);
  lw=Math.max(0,lw);rw=Math.max(0,rw);
  // Keeps at least 8 px above and below, and centers vertically.
  int h=Math.min(maxHeight,Math.max(0,height-16)); int y=(height-h)/2;
  // The full flags require a left panel of at least 110 px, or a right panel of at least 130 px
  // that is also at least 180 px tall.
  return new InventoryOverlayLayout(Math.max(6,nativeLeft-38-lw),y,lw,nativeLeft+nativeWidth+38,rw,h,
   lw>=110,rw>=130&&h>=180);
 }
}
