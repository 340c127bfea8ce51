package nz.co.synenex.fomo.nelsonmarlb.content;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle.LifecycleState;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

@Singleton
public class MemoryManager
{
   /**
    * Shared by every instance because it is static. While accessibility is on, every window other
    * than IN_VIEW is disabled so only the visible content loads; turning accessibility off enables
    * them again.
    */
   private final static AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener()
   {
      @Override
      public void onAccessibilityStateChanged(boolean enabled)
      {
         for (WindowLocation location : WindowLocation.values())
         {
            if (location != WindowLocation.IN_VIEW)
            {
               location.setEnabled(!enabled);
            }
         }
      }
   };

   @Inject DeviceUtils _deviceUtils;
   @Inject ThreadUtils _threadUtils;
   @Inject BitmapUtils _bitmapUtils;
   @Inject PreferencesService _preferencesService;
   private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
   private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;
   private final SignalFactory.SignalImpl<Void> _lowMemorySignal;
   private final int _maxDeviceMemory;
   private final int _maxReservedMemory;
   private final int _maxInUseMemory;
   private boolean _memoryUpdateActive = false;
   private boolean _loadWindowsDecreased = false;
   private int _reservedMemory = 0;
   private boolean _inViewContentCanFit = true;
   private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();
   private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
   private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         _invalidateReservedMemorySignal.dispatch(null);
      }
   };
   private final Runnable _lowMemoryRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         _lowMemorySignal.dispatch(null);
      }
   };
   private final Runnable _outOfMemoryRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         _outOfMemorySignal.dispatch(null);
      }
   };

   @Inject
   public MemoryManager(SignalFactory signalFactory)
   {
      // Fields are injected from the application graph before the constructor reads _deviceUtils,
      // so this call has to stay first.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _invalidateReservedMemorySignal = signalFactory.createSignal();
      _outOfMemorySignal = signalFactory.createSignal();
      _lowMemorySignal = signalFactory.createSignal();
      // getMaxMemory is scaled by 1024 * 1024 into bytes. For example, 256 gives 268435456 bytes.
      // The int result overflows once getMaxMemory reaches 2048.
      _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
      // The reserved budget is 40% of the maximum. For example, 268435456 bytes gives 107374182.
      _maxReservedMemory = (int) (_maxDeviceMemory * 0.4f);
      // The low-memory threshold is 80% of the maximum. For example, 256 gives 214748364 bytes.
      // Float rounding can make this differ slightly from 2 * _maxReservedMemory.
      _maxInUseMemory = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);

      AccessibilityManager am = _deviceUtils.getAccessibilityManager();
      if (am != null)
      {
         am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
         // The listener only fires on later changes, so it is called once here to apply the
         // current accessibility state.
         _accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
      }
   }

   /**
    * Fired when the {@link WindowLocation} windows are invalidated.
    * @return Invalidate {@link Signal}
    */
   public Signal<Void> getInvalidateReservedMemorySignal()
   {
      return _invalidateReservedMemorySignal;
   }

   /**
    * Fired when content cannot load due to an Out Of Memory error.
    * @return Out of Memory {@link Signal}
    */
   public Signal<Void> getOutOfMemorySignal()
   {
      return _outOfMemorySignal;
   }

   /**
    * Fired when the device is currently at low memory. Consumers of this signal should release as much memory as possible.
    * @return Low Memory {@link Signal}
    */
   public Signal<Void> getLowMemorySignal()
   {
      return _lowMemorySignal;
   }

   /**
    * Starts a memory management pass and resets the reserved memory estimate. Must be followed by
    * {@link #endMemoryPass()} before another pass can start.
    */
   public synchronized void startMemoryPass()
   {
      // Passes cannot nest. Starting a second pass before endMemoryPass throws instead of silently
      // resetting the estimate in the middle of a pass.
      if (_memoryUpdateActive)
      {
         throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
      }

      DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
      // Every pass rebuilds the estimate from zero through addContent and removeContent.
      _reservedMemory = 0;
      _inViewContentCanFit = true;
      _memoryUpdateActive = true;
   }

   /**
    * Estimates the memory consumption of an {@link IContent}.
    * @param content The {@link IContent}.
    * @param windowLocation The {@link WindowLocation}.
    * @param requestedState The requested {@link LifecycleState}.
    * @return True if the {@link IContent} was added to the memory space for the requested {@link LifecycleState}, otherwise false.
    */
   public boolean addContent(IContent content, WindowLocation windowLocation, LifecycleState requestedState)
   {
      boolean added = false;

      // After IN_VIEW content has failed to fit during this pass, only more IN_VIEW requests are
      // accepted. Any other state throws.
      if (!_inViewContentCanFit && requestedState != LifecycleState.IN_VIEW)
      {
         throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
      }

      int memory = content.getMemoryEstimate(requestedState);
      // The estimate is added even when the content does not fit, so the caller must call
      // removeContent with the same state to take it back out.
      _reservedMemory += memory;
      DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, requestedState, content.getClass().getSimpleName(), memory);

      // The check is strictly greater than, so an estimate exactly equal to _maxReservedMemory
      // still fits.
      if (_reservedMemory > _maxReservedMemory)
      {
         if (requestedState == LifecycleState.IN_VIEW)
         {
            // This flag stays set until the next startMemoryPass.
            _inViewContentCanFit = false;
         }

         added = false;
      }
      else
      {
         added = true; // IContent can fit in the predicted state.
      }

      return added;
   }

   /**
    * Removes the estimated memory consumption of an {@link IContent}.
    * @param content The {@link IContent}.
    * @param windowLocation The {@link WindowLocation}.
    * @param requestedState The requested {@link LifecycleState}.
    */
   public void removeContent(IContent content, WindowLocation windowLocation, LifecycleState requestedState)
   {
      // The estimate has to be taken for the same state that was passed to addContent, or
      // _reservedMemory drifts. Nothing here prevents it from going negative.
      int memory = content.getMemoryEstimate(requestedState);
      _reservedMemory -= memory;
      DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, requestedState, content.getClass().getSimpleName(), memory);
   }

   /**
    * Completes a memory pass and dispatches the low memory signal if memory is low. Requires {@link #startMemoryPass()} call prior to completing a memory pass.
    */
   public synchronized void endMemoryPass()
   {
      if (!_memoryUpdateActive)
      {
         throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
      }

      DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
      // The flag is cleared before the low-memory check, so a new pass can start while the signal
      // is still queued.
      _memoryUpdateActive = false;

      if (isLowMemory())
      {
         // Signal to consumers that they should free up as much memory as possible.
         DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
         // The dispatch happens on the UI thread, because signal consumers run there.
         _threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
      }
   }

   /**
    * @return True if a memory pass is currently being calculated.
    */
   public synchronized boolean isMemoryPassActive()
   {
      return _memoryUpdateActive;
   }

   /**
    * @return True if memory is low.
    */
   public boolean isLowMemory()
   {
      int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
      // This compares actual usage reported by the device, not the reserved estimate, against the
      // 80% threshold.
      return inUseMemory >= _maxInUseMemory;
   }

   public synchronized void onOutOfMemory(Object key, LifecycleState state)
   {
      // Each key is handled only once until onLifecycleWindowsInvalidated clears the set, so
      // repeated errors on the same content are ignored.
      if (_outOfMemoryContent.contains(key))
      {
         DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, key);
      }
      else
      {
         _outOfMemoryContent.add(key);
         // Only the first new out-of-memory error since the last invalidation shrinks the windows.
         // Later ones either retry IN_VIEW content or are ignored.
         if (!_loadWindowsDecreased)
         {
            _loadWindowsDecreased = true;
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, key);

            // Update windows to conserve memory.
            for (WindowLocation location : WindowLocation.values())
            {
               if (location != WindowLocation.IN_VIEW)
               {
                  // Moving every window except IN_VIEW to OUTSIDE leaves only the visible content
                  // loaded.
                  location.setLifecycleState(LifecycleState.OUTSIDE);
               }
            }

            // Fire the outOfMemorySignal immediately.
            // No invalidation signal will be sent.
            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
         }
         else if (state == LifecycleState.IN_VIEW)
         {
            // Fire the outOfMemorySignal again after a delay.
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, key.getClass().getSimpleName(), 3000);
            // IN_VIEW content must eventually appear, so the signal is dispatched again after 3000
            // ms so a load can be retried once memory may have been freed.
            _threadUtils.postOnUiThread(_outOfMemoryRunnable, 3000, true);
         }
         else
         {
            // Content that is not visible can wait until the next invalidation.
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, key);
         }
      }
   }

   /**
    * Called when a window invalidation occurs. This resets every {@link WindowLocation}.
    */
   public synchronized void onLifecycleWindowsInvalidated()
   {
      for (WindowLocation location : WindowLocation.values())
      {
         // Resetting undoes both the OUTSIDE states applied in onOutOfMemory and the window setup,
         // so normal loading resumes.
         location.reset();
      }

      _loadWindowsDecreased = false;
      // Clearing the set lets previously failed content report out-of-memory again.
      _outOfMemoryContent.clear();

      DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
      _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
   }

   /**
    * Call this when testing the conditions of a low memory. This may cause an OOM prematurely if enabled on low memory devices.
    */
   public void simulateLowMemoryCondition(boolean enable)
   {
      if (enable)
      {
         int width = 500;
         int height = 500;
         // This can be zero or negative when usage is already at the threshold. In that case the
         // loop allocates nothing.
         int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage(); // Allocate the remaining memory.
         Config config = Config.ARGB_8888;
         int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);

         // The loop allocates 500x500 ARGB_8888 bitmaps until their estimated total covers the
         // remaining amount. The last bitmap can overshoot it by up to one estimatedSize.
         for (int bytesRemainging = memToAllocate; bytesRemainging > 0; bytesRemainging -= estimatedSize)
         {
            // The list holds the bitmaps so they cannot be garbage collected until the simulation
            // is turned off.
            _simulateLowMemoryList.add(Bitmap.createBitmap(width, height, config));
         }
      }
      else
      {
         // Clearing only drops the references. The memory comes back when the garbage collector
         // runs.
         _simulateLowMemoryList.clear();
      }
   }
}
