package norrador;

/**
 * A process unit with an id, a count and a type. It can be
 * activated on a Page and serialized to and from XML.
 */
 public final class ProcessUnit
 {
	private int puId;
	private int count;
	private int type; 
	private boolean active;
	private int threshold;
	private int tag;
	
    /**
     * Create a Processing Element with the required parameters.
     * Only the id and the tag are taken from the arguments.
     * @param _puId The process unit id.
     * @param tag The tag value.
     */
    public ProcessUnit(int _puId, int _count, int _type, boolean _active, int _threshold, int _dummy, int tag)
   {
		this.puId = _puId;
		this.count = 2000;
		this.type = 0;
		this.active = false;
		this.threshold = 0;
		this.tag = tag;
   }
   
   /**
    * Create a Processing Element with the default parameters.
    */
    public ProcessUnit()
   {
		this.puId = 0;
		this.count = 0;
		this.type = 0;
		this.active = false;
		this.threshold = 0;
		this.tag = 0;
   }
   
   /**
    * Restore the object back to a dormant, non-active state.
    */
   public final void reset()
   {
		this.puId = 0;
		this.count = 0;
		this.type = 0;
		this.active = false;
		this.threshold = 0;
		this.tag = 0;
   }
    
    /**
     * Reduce the count of this process unit.
	 * @param _count The amount to subtract.
     */
    public final void consume(int _count)
    {
        // There is no lower limit, so count can go negative.
        count = (count - _count);
    }
	
	/**
     * Create a cycle event that the target unit will have to perform.
	 * @param _page The current looping page that is active.
	 * @param _delta The current iteration count.
     */
    public final void activate(Page _page, int _delta, boolean _active)
    {
        // Set the required state.
        active = true;
		
		// Set when the process unit will be permitted to 
		// fire again relative to the current iteration count.
		threshold = _delta - count;
		
		// Reference the handler.
        TreeNode last = _page.getLastItem();

        // Enable the reference.
        last.activate(true);
		
        // Mark the owner as being active.
		_page.markBusy();
				
        // Update the list of the background objects that are active.
		_page.setHandler(this);
    }
	
	/**
     * Create a cycle event that the target unit will have to perform.
	 * @param _page The current looping page to remove the item from.
     */
    public final void deactivate(Page _page)
    {
        // Set the required state.
        active = false;
		
		// Reference the handler.
        TreeNode last = _page.getLastItem();
		
        // Disable the reference.
        last.deactivate(true);
		
        // Mark the owner as being idle.
		_page.markIdle();
				
        // Update the list of the background objects that are active.
		_page.detach();
    }
	
	/**
     * Check whether the unit is in a active state.
	 * @param _newCount The current loop iteration count to compare against.
	 * @param _sign True when we have a state, false when we do not.
	 * @return True when active, false when in an eventless state.
     */
	public final boolean isReady(int _newCount, boolean _sign)
	{
		boolean matched = false;
		
		/**
		 * First check if we are currently active.
		 */
        if(active)
        {
            // Check if we have a matching count value.
			if(_sign)
			{
				// If we have reached the minumum minimum count
				// for this process unit, then we can trip the
				// active flag.
				if(_newCount <= threshold)
				{
					matched = true;
				}
				else
				{
					matched = false;
				}
			}
			else
			{
				// If we have reached the minumum minimum count
				// for this process unit, then we can trip the
				// active flag.
				if(_newCount > threshold)
				{
					matched = true;
				}
				else
				{
					matched = false;
				}
			}
        }
        else
        {
            matched = false;
        }
        
		return matched;
	}
	
	/**
	 * Extend some of the process unit outwards.
	 * @param _jump Number of iterations to skip forward.
	 */
	public final void extend(int _jump)
	{
		// Push the threshold out by the given number of iterations.
		threshold = (threshold + _jump);
	}
	
	/**
	 * Retrieve the current value of the tag.
	 * @return Current tag integer.
	 */
	public final int getTag()
    {
		return tag;
    }
	/**
	 * Update the value of tag with the argument.
	 * @param _tag Value to set tag to.
	 */
	public final void setTag(int _tag)
    {
		tag = _tag;
    }
	
	/**
	 * Encode the <code>ProcessingUnit</code> into an XML stream.
	 * @return The concatenated nodes.
	 */
	public final String toXml()
	{
	
		// The tags are written with no whitespace in the order PUID, PUC, PUT, because fromXml()
		// accepts only that exact order.
		return new StringBuffer().append("<PU>")
                                            .append("<PUID>")
                                            .append(Integer.toString(puId))
                                            .append("</PUID>")
                                            .append("<PUC>")
                                            .append(Integer.toString(count))
                                            .append("</PUC>")
                                            .append("<PUT>")
                                            .append(Integer.toString(type))
                                            .append("</PUT>")
                                            .append("</PU>").toString();
							
	}
	
	/**
	 * Parse the contents of the XML stream and update the internal references.
	 * @param _text The stream genereted by a toXml method.
	 * @return The new tail of the stream, or an empty string on failure.
	 */
	public final String fromXml(String _text)
	{
		String buffer = _text;
		String nextStop = "<PU>";
		boolean flag = true;
		
		// Walk through the tags in their expected order.
		while(flag)
		{
			// Any text before or between the tags makes the parse fail and return an empty string.
			if(buffer.startsWith(nextStop))
			{
				// The tags are compared by reference. This works because nextStop only ever holds
				// these same string literals.
				if(nextStop == "<PU>")
				{
					buffer = buffer.substring("<PU>".length());
					nextStop = "<PUID>";
				}
				else if(nextStop == "<PUID>")
				{
					buffer = parseId(buffer);
					nextStop = "<PUC>";
				}
				else if(nextStop == "<PUC>")
				{
					buffer = parseCount(buffer);
					nextStop = "<PUT>";
				}
				else if(nextStop == "<PUT>")
				{
					buffer = parseType(buffer);
					nextStop = "</PU>";
				}
				else if(nextStop == "</PU>")
				{
					flag = false;
				}
				else
				{
					buffer = "";
					flag = false;
				}
			}
			else
			{
				// The expected tag was not found.
				flag = false;
				buffer = "";
			}
		}
		
		// The reference comparison matches only the "" literals set on failure, so the failure
		// path skips this substring.
		if(buffer != "")
        {
			// Skip the terminating node.
			buffer = buffer.substring("</PU>".length());
		}
			
		return buffer;
	}
	
	/**
	 * Parse the XML string to recover the current puId.
	 * @param _head The current head of the string.
	 * @return The new head of the string.
	 */
	private String parseId(String _head)
	{
		String buffer = _head;
		int obtained = 0;
		
		// Look for a list of delimiters.
		obtained = buffer.substring("<PUID>".length()).indexOf("</PUID>");
		
		if(obtained == -1)
		{
			buffer = "";
		}
		else
		{
			try
			{
				// Grab the delimited string.
				puId = Integer.parseInt(buffer.substring("<PUID>".length())
						.substring(0,obtained));
				
				// Move the head of the string.
				buffer = buffer.substring("<PUID>".length()).
					substring(obtained + "</PUID>".length());
			}
			catch (NumberFormatException _exception)
			{
				// Force an EOF on the string.
				buffer = "";
			}
		}
		
		return buffer;
	}
	
	/**
	 * Parse the XML string to recover the current count value.
	 * @param _head The current head of the string.
	 * @return The new head of the string.
	 */
	private String parseCount(String _head)
	{
		String buffer = _head;
		int obtained;
		
		// Look for a list of delimiters.
		obtained = buffer.substring("<PUC>".length()).indexOf("</PUC>");
		
		if(obtained == -1)
		{
			buffer = "";
		}
		else
		{
			try
			{
				// Grab the delimited string.
				count = Integer.parseInt(buffer.substring("<PUC>".length())
						.substring(0,obtained));
				
				// Move the head of the string.
				buffer = buffer.substring("<PUC>".length()).
					substring(obtained + "</PUC>".length());
			}
			catch (NumberFormatException _exception)
			{
				// Force an EOF on the string.
				buffer = "";
			}
		}
		
		return buffer;
	}
	
	/**
	 * Parse the XML string to recover the current type code.
	 * @param _head The current head of the string.
	 * @return The new head of the string.
	 */
	private String parseType(String _head)
	{
		String buffer = _head;
		int obtained;
		
		// Look for a list of delimiters.
		obtained = buffer.substring("<PUT>".length()).indexOf("</PUT>");
		
		if(obtained == -1)
		{
			buffer = "";
		}
		else
		{
			try
			{
				// Grab the delimited string.
				type = Integer.parseInt(buffer.substring("<PUT>".length())
						.substring(0,obtained));
				
				// Move the head of the string.
				buffer = buffer.substring("<PUT>".length()).
					substring(obtained + "</PUT>".length());
			}
			catch (NumberFormatException _exception)
			{
				// Force an EOF on the string.
				buffer = "";
			}
		}
		
		return buffer;
	}
}
