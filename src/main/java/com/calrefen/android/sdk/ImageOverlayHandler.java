/*
 * Receives image download results on the manager's handler thread and applies them in two passes.
 * The first pass matches the task's url against the tag of each overlay's image view. On success
 * it sets the bitmap, records its size and lays the view out; on failure it marks the overlay
 * unloaded. The second pass applies only when a slate is current and its overlay id is the slate
 * logo: success shows the bitmap centered at its own size, and failure cancels customization,
 * hides the slate and cancels its playlist callback.
 */
package com.calrefen.android.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class ImageOverlayHandler extends Handler {
  
  private DownloadManager manager;
  
  ImageOverlayHandler(DownloadManager manager) {
    super();
    this.manager = manager;
  }
  
  @Override
  public final void handleMessage(Message msg) {
        
    DownloadTask download;
    ImageOverlayManager overlayManager = manager.imageOverlayManager;
    
    switch (msg.what) {
    case 1: // download failed
      download = (DownloadTask)msg.obj;
      String url = download.url;
      if (overlayManager.overlays != null) {
        for (int i = 0; i < overlayManager.overlays.size(); i++) {
          // Skip overlays without an image view
          ImageOverlay overlay = overlayManager.overlays.get(i);
          ImageView imageView = overlay.view;
          if (imageView == null)
            continue;
          // The tag is compared with equals, so each overlay view needs a non-null tag; every view
          // sharing the url is updated.
          if (imageView.getTag().equals(url)) {
            overlayManager.logger.error("Error Downloading Image Overlay: " +
              (i+1));
            overlay.loaded = false;
          }
        }
      }
      break;
    case 2: // download succeeded
      download = (DownloadTask)msg.obj;
      if (overlayManager.overlays != null) {
        for (int i = 0; i < overlayManager.overlays.size(); i++) {
          // Skip overlays without an image view
          ImageOverlay overlay = overlayManager.overlays.get(i);
          ImageView imageView = overlay.view;
          if (imageView == null)
            continue;
          if (imageView.getTag().equals(download.url)) {
            overlayManager.logger.info("Downloaded Image Overlay: " + (i+1));
            Bitmap image = download.bitmap;
            imageView.setImageBitmap(image);
            overlay.loaded = true;
            // Store the image size and lay out the image view
            int width = (image != null) ? image.getWidth() : 0;
            int height = (image != null) ? image.getHeight() : 0;
            overlay.width = width;
            overlay.height = height;
            overlayManager.layout(overlay.position, imageView, width, height);
          }
        }
      }
      break;
    }
    
    // Slate logo image download result
    
    if (manager.currentSlate == null || manager.slateManager == null) {
      return;
    }
    
    SlateManager slateManager = manager.slateManager;
    
    if (slateManager.slateOverlay == null) {
      return;
    }
    
    String overlayId = slateManager.slateOverlay.overlayId;
    
    if (!overlayId.equals("slate_logo_image")) {
      return;
    }
    
    switch (msg.what) {
    
    case 1: // download failed
      download = (DownloadTask)msg.obj;
      // Only the url recorded as the slate image counts; other image results stop here.
      if (download.url.equals(slateManager.slateImageUrl)) {
        slateManager.logger.error("Error Downloading Slate Image Overlay.");
        SlateOverlay slateOverlay = slateManager.slateOverlay;
        if (slateOverlay.customizer != null) {
          slateOverlay.customizer.cancel();
        }
        slateOverlay.loaded = false;
        // Cleanup Slate View
        slateManager.hideSlate();
        // Cancel the callback
        slateManager.playlistCallback.cancel();
      }
      break;
      
    case 2: // download succeeded
      download = (DownloadTask)msg.obj;
      if (download.url.equals(slateManager.slateImageUrl)) {
        slateManager.logger.info("Downloaded Slate Image Overlay.");
        Bitmap image = download.bitmap;
          
        // Downloaded slate image successfully, render on screen.
        
        slateManager.slateImageView.setImageBitmap(image);
        
        // Set Image Container Size
        
        int width = (image != null) ? image.getWidth() : 0;
        int height = (image != null) ? image.getHeight() : 0;
        // Fixed size taken from the bitmap, such as 300x150 pixels, centered in the RelativeLayout
        // parent; a null image gives 0x0.
        RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        slateManager.slateImageView.setLayoutParams(layoutParams);
        
      }
      break;
    }
    
  }
  
};
