/*
 * Drives zooming through a slider: hitTest finds a press on the slider (only when display mode is
 * nonzero), captureDragOffset stores the grab point, and updateZoomFromDrag maps later pointer
 * moves to a clamped zoom.
 */
package com.selnotia.print;

class ZoomDragState extends InteractionState {
   final ChartView chart;
   int dragOffset;

   ZoomDragState(ToolController controller) {
      super(controller, (short)31, false);
      this.chart = controller.getView();
   }

   @Override
   public boolean applyDefaultZoom() {
      if (this.chart.getZoomModel().getZoom() != 0.6D) {
         this.chart.getZoomModel().setZoom(0.6D);
         this.chart.refreshView();
      }

      return true;
   }

   @Override
   public boolean captureDragOffset() {
      // updateZoomFromDrag subtracts this offset, so the slider's left edge keeps its distance
      // from the pointer.
      this.dragOffset = this.getX() - this.chart.slider.left;
      return true;
   }

   @Override
   public boolean hitTest() {
      int x = this.getX();
      int y = this.getY();
      return this.chart.getDisplayMode() != 0 && this.chart.slider.contains(x, y);
   }

   @Override
   public boolean updateZoomFromDrag() {
      // Map the slider position along the track onto a zoom factor in [0, 1]
      double zoom = (double)(this.getX() - this.dragOffset) / this.chart.track.x;
      // For example, x 250, offset 10 and track.x 200 give 1.2, which is clamped to 1.
      if (zoom < 0.0D) {
         zoom = 0.0D;
      } else if (zoom > 1.0D) {
         zoom = 1.0D;
      }

      if (this.chart.getZoomModel().getZoom() != zoom) {
         this.chart.getZoomModel().setZoom(zoom);
         this.chart.refreshView();
      }

      return true;
   }
}
