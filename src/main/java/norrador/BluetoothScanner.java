package norrador;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * This class handles the Bluetooth device inquiry and the
 * service search that follows it.
 * 
 * It returns all of the services associated with the desired
 * service UUID. The calling method picks a specific target from
 * the list of services returned by this search.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener
{
    /**
     * Scan phase: 0 starts the inquiry, 1 waits for it, 2 runs service searches, 3 is done, and
     * negative values mark a cancelled or failed inquiry or search. It is written from both the
     * scan thread and the Bluetooth callback threads, so it is volatile.
     */
    private volatile int state;
    
	private ObjectList foundDevices;
	private ObjectList searchedDevices;
	private ObjectList services;
	private ObjectList serviceRecords;	
	private ObjectList searchHandles;
	private BluetoothMenuCanvas controller;
	
	private int deviceIndex = 0;
	/**
	 * Read by cancelAll() to decide whether an inquiry still has to be cancelled. It is written
	 * only through setInquiring().
	 */
	private volatile boolean inquiring = true;
    /**
     * Service searches started but not yet reported by serviceSearchCompleted(). No more than four
     * are started at once.
     */
    private volatile int pendingSearches = 0;
    private volatile boolean stopped = false;
    
    private boolean started = false;
	/**
	 * Counts searches that have finished, and state 3 is reached once it equals the number of
	 * found devices. Each search is counted once, in serviceSearchCompleted().
	 */
	private int completedSearches;
	
    private Thread thread;    
	private DiscoveryAgent discoveryAgent;
	private LocalDevice localDevice;
	private UUID serviceUuid;
	
	/**
	 * Constructor.
	 * @param _controller Canvas that is controlling this device.
	 * @param _localDevice Local bluetooth device.
	 * @param _serviceUuid GUID of the UUID to search for.
	 */
	public BluetoothScanner(BluetoothMenuCanvas _controller,
	                        LocalDevice _localDevice,
	                        UUID _serviceUuid)
	{
		controller = _controller;
		localDevice = _localDevice;
		serviceUuid = _serviceUuid;
		
		foundDevices = new ObjectList();
		searchedDevices = new ObjectList();
		services = new ObjectList();
		serviceRecords = new ObjectList();
		searchHandles = new ObjectList();
		
		completedSearches = 0;
	}
	
	/**
	 * Retrieve the devices that offer the desired service.
	 * @return Devices offering the service.
	 */
	public final ObjectList getServices()
	{
		return services;
	}
	
	/**
	 * Retrieve all of the service records that were retrieved during the search.
	 * @return All of the desired service records
	 */
	public final ObjectList getServiceRecords()
	{
		return serviceRecords;
	}
	
   /**
    * Start the scanning thread.
    */
   public final synchronized void startScanning()
   {
       // The flag is cleared before start(), so run() never sees the true value left by an
       // earlier stopScanning().
       stopped = false;
       thread = new Thread(this);
       thread.start();
   }

   /**
    * Stop the scanning thread.
    */
   public final synchronized void stopScanning()
   {
       thread = null;
       stopped = true;
   }
    
    /**
     * Runnable for the Thread. This drives the device
     * inquiry and the service searches.
     */
    public final void run()
    {
        // One pass of the state machine runs about every 100 ms until a final state sets stopped.
        while (!stopped)
        {
            // Wait for any other holder of the lock.
            synchronized(this)
            {
            }

            try
            {                    
                switch (state)
                {
                    case 2:
                        // Each pass starts at most one new search, for the device at deviceIndex,
                        // and only while fewer than four searches are pending.
                        if (deviceIndex < foundDevices.getSize()
                            && foundDevices.getSize() > 0)
                        {
                            if (pendingSearches < 4)
                            {
                                synchronized(this)
                                {
                                    boolean searchStarted = false;
                                    // deviceIndex moves on only when a search has been started or
                                    // failed outright, so a BluetoothStateException retries the
                                    // same device on the next pass.
                                    RemoteDevice device = (RemoteDevice)foundDevices.get(deviceIndex);
                                    UUID[] uuidSet = new UUID[1];                
                                    uuidSet[0] = this.serviceUuid;

                                    try
                                    {                                            
                                        try
                                        {
                                            controller.setFoundDeviceName(device.getFriendlyName(false));
                                        }
                                        catch (Exception throwable)
                                        {
                                            // The friendly name lookup may fail or need a
                                            // connection, so a fixed placeholder is shown in its
                                            // place.
                                            controller.setFoundDeviceName("A.N.Other");
                                        }
                                        
                                        // Attribute IDs to retrieve.
                                        int[] attributeSet = new int[3];
                                        attributeSet[0] = 0x0100;
                                        attributeSet[1] = 0x0101;
                                        attributeSet[2] = 0x0102;                            
                                        // Counted before the call so that a callback arriving
                                        // before searchServices() returns still finds it counted.
                                        // Both catch blocks undo the count.
                                        pendingSearches++;
                                    
                                        int transactionID = discoveryAgent.searchServices(attributeSet,
                                                                                          uuidSet,
                                                                                          device,
                                                                                          this);
                                        searchStarted = true;                                    
                                        // The transaction id is stored at the same index as the
                                        // device in searchedDevices. servicesDiscovered() relies
                                        // on this pairing to find the device for a result.
                                        searchHandles.add(new Integer(transactionID));
                                        searchedDevices.add(device);
                                        deviceIndex++;
                                    }
                                    // A search that could not be started is not pending.
                                    catch (BluetoothStateException swallow)
                                    {
                                        pendingSearches--;
                                    }
                                    catch(Exception swallow)
                                    {
                                        // Skip the device only if its search was not started.
                                        pendingSearches--;
                                        if (!searchStarted)
                                        {                                                
                                            deviceIndex++;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // The same check runs again after the repaint because callbacks can
                        // complete searches while the repaint is running.
                        if (completedSearches >= foundDevices.getSize())
                        {
                            state = 3;
                        }
                        
                        controller.repaintNow();
                        
                        if (completedSearches >= foundDevices.getSize())
                        {
                            state = 3;
                        }
                        break;
                    
                    case 0:
                        try
                        {
                            discoveryAgent = this.localDevice.getDiscoveryAgent();
                            // State 1 is set first, as inquiryCompleted() may run before
                            // startInquiry() returns.
                            setInquiring(true);
                            state = 1;
                            // General inquiry. Found devices arrive through deviceDiscovered(),
                            // and inquiryCompleted() then moves the state to 2 or 3.
                            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                        }
                        catch (BluetoothStateException bse)
                        {
                            // The inquiry could not start: the next pass tries again.
                            state = 0;
                        }
                        break;
                    
                    case 1: 
                        controller.repaintNow();
                        break;
                    
                    // The scan has finished or failed: release the search
                    // lists, notify the controller and stop the thread.
                    case 3:
                    case -4:
                    case -3:
                    case -2:
                    case -1:                                                
                        try
                        {
                            // services and serviceRecords are kept, so the caller can read the
                            // results after scanCompleted().
                            searchHandles.clear();
                            searchedDevices.clear();
                            foundDevices.clear();
                            controller.refreshDevices();
                            
                            stopped = true;
                        }
                        catch (Exception exception)
                        {
                            controller.showErrorAlert("CLSBTS->R->PL",
                                                       exception.toString(),
                                                       null);
                        }
                        break;                        
                }
                    
                // Pause before the next cycle.
                synchronized(this)
                {
                    // Waiting on this releases the monitor, so startScanning() and stopScanning()
                    // are not blocked during the pause.
                    this.wait(100);
                }
            }
            catch (InterruptedException interrupted)
            {
                controller.showErrorAlert("CLSBTS->R->IE",
                                           interrupted.toString(),
                                           null);
                stopped = true;
            }
            catch (Exception error)
            {
                controller.showErrorAlert("CLSBTS->R->Exception",
                                           error.toString(),
                                           null);
                stopped = true;
            }
            
            // Hint to the virtual machine to release heap space.
            System.gc();
        }
    }

	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		// Only devices whose major device class is 512 are kept for the service search.
		if(cod.getMajorDeviceClass() == 512)
		{
		    foundDevices.add(btDevice);
			controller.incrementDevicesFound();
		}
	}
	
	public final void inquiryCompleted(int discType)
    {
		// Runs on the Bluetooth stack's thread. The state change here is picked up by the next
		// pass of run().
		setInquiring(false);
        
		switch (discType) 
		{
		    case DiscoveryListener.INQUIRY_COMPLETED: 
		        // The service search starts again from the first found device.
		        deviceIndex = 0;
		        if (foundDevices.getSize() > 0)
		        {
		            state = 2;
		        }
		        else
		        {
		            state = 3;
		        }
		        break;
		    
		    case DiscoveryListener.INQUIRY_TERMINATED: 
    		    state = -1;
		        break;
		    
		    case DiscoveryListener.INQUIRY_ERROR: 
		    default:
		        state = -2;
		        break;
		}
    }	
	
	/**
	 * Acquire the Service Records for the targetted devices.
	 */
	public final synchronized void servicesDiscovered(int transID, ServiceRecord[] serviceRecordSet)
    {
	    boolean duplicate = false;
	    int index;
	    ServiceRecord record;
	    
	    // Results are accepted only while searches are running. Results that come after a cancel
	    // or completion are dropped.
	    if (state == 2)
	    {
    	    if ((index = searchHandles.indexOf(new Integer(transID))) >= 0)
    		{
    			// Only the first record of each batch is used. Any other records in
    			// serviceRecordSet are ignored.
    			record = serviceRecordSet[0];
    			
    			for (int i = 0; i < serviceRecords.getSize(); i++)
    			{
    			    ServiceRecord compare = (ServiceRecord)serviceRecords.get(i);
    			    
    			    // Two records count as the same service when their connection URLs match, with
    			    // no authentication or encryption requested.
    			    if (record.getConnectionURL(0, false).equals(compare.getConnectionURL(0, false)))
    			    {
    			        duplicate = true;
    			        i = serviceRecords.getSize();
    			    }
    			}
    			
    		    if (!duplicate)
    		    {
    		        /**
    		         * Only add this service if its connection URL
    		         * is not already in the list.
    		         */       
    	            services.add(searchedDevices.get(index));
        			serviceRecords.add(record);
    			
                    controller.incrementPlayersFound();
    		    }
    		}
	    }
	}
	
	public final synchronized void serviceSearchCompleted(int transID, int respCode)
    {
	    // Once the scan is finished or cancelled, late completions no longer change the counters.
	    if (state == 2)
	    {
	        pendingSearches--;
	        
    	    switch (respCode)
    	    {
    	        case SERVICE_SEARCH_COMPLETED:
    	           completedSearches++;
    	           break;
    	           
    	        case SERVICE_SEARCH_TERMINATED:
    	            state = -3;
    	            break;
    	            
    	        case SERVICE_SEARCH_ERROR:
    	             state = -4;
    	             // Falls through to count the search as done.
    	        default:
    	            completedSearches++;
    	            break;
    	            
    	        // These cases come after default in the switch but still match their own
    	        // constants.
    	        case SERVICE_SEARCH_NO_RECORDS:
    	        case SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
    	            completedSearches++;
    	            break;
    	    }
    	    
            // Have all of the found devices been searched?
    	    if (completedSearches >= foundDevices.getSize())
    	    {
    	        state = 3;
    	    }  
	    }
    }
	
	/**
	 * Cancel the inquiry and all of the pending service searches.
	 * @return True when everything was cancelled.
	 */
	public final boolean cancelAll()
	{
        // Set the return value.
	    boolean cancelled = true;
	    
		// Update the state.
		state = -1;
		
		// Cancel the inquiring.
		if (inquiring)
		{
			if (discoveryAgent.cancelInquiry(this))
			{
				setInquiring(false);
			}
			else
			{
			    cancelled = false;
			}
		}

		// Cancel all of the pending service searches.
		while (searchHandles.getSize() > 0)
		{
		    Integer handle = (Integer)searchHandles.get(0);
			// A search that has already finished cannot be cancelled, but its handle goes too.
			if (!discoveryAgent.cancelServiceSearch(handle.intValue()))
			{
			    cancelled = false;
			}
			searchHandles.removeFirst();
		}
		
		return cancelled;
	}
	
	/**
	 * Stop scanning and release all of the lists.
	 */
	public final void release()
	{
	    stopScanning();
		
		// The inquiry (state 1) or the searches running in state 2 are cancelled before the lists
		// are cleared.
		if ((state == 1) || (state == 2))
		{
			cancelAll();
		}
		
		foundDevices.clear();
		searchedDevices.clear();
		services.clear();
		serviceRecords.clear();
		searchHandles.clear();
		
		// After release the lists are null. A search that ends later finds the state cancelAll set
		// and leaves them alone.
		foundDevices = null;
		searchedDevices = null;
		services = null;
		serviceRecords = null;
		searchHandles = null;
		discoveryAgent = null;
	}
	
	private synchronized void setInquiring(boolean v)
    {
	    inquiring = v;
    }
}
