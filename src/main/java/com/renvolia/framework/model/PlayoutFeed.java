/*
 * Turns an XML feed into two lists, now-playing items and EPG programme items. For each list it
 * tracks the entry whose time span covers the moment the listener is hearing, and notifies
 * observers when that entry changes. parseData routes item elements through parsePlayoutItems or
 * parseEPGItems into addItem, which merges repeats and caps each list; updateLists then works out
 * the time offset, sorts both lists newest first and runs the process methods. Each process method
 * picks the current item, or else the default item, and posts a Runnable on the Handler to run
 * itself again at the next start or end. Until initDefaultItems runs, the default items are null.
 */
package com.renvolia.framework.model;

import android.os.Handler;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class PlayoutFeed extends Feed {
	
	private static final String CUSTOM_FIELDS_TAG = "customFields";
	private static final String CUSTOM_FIELD_TAG = "customField";

	private static final String EPG_ITEM_TAG = "epgItem";
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";
	private static final String EPG_DATA_TAG = "epgData";
	private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
	private static final String PLAYOUT_DATA_TAG = "playoutData";
	/**
	 * Items shorter than this are rejected by addItem; durations are held in milliseconds, so this
	 * is 10 seconds.
	 */
	private static final int MINIMUM_DURATION = 10000;
	private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;
	/**
	 * Delay in ms before a recheck when no item boundary is known, and for every recheck while
	 * ignoreDuration is set.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 10000;
	/**
	 * Cap on the size of each item list; once a list grows past it, addItem drops the entry with
	 * the earliest time.
	 */
	private static final int MAX_ITEMS = 100;

	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;

	/**
	 * Milliseconds subtracted from the device clock to get feed time. It is recomputed only by
	 * updateLists, so the delay and buffer setters take effect at the next update.
	 */
	private long latestOffset = 0;
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	private long streamDelay = 0;
	private long feedDelay = 0;
	
	/**
	 * When false, the process methods post no recheck and instead notify observers with null after
	 * each pass.
	 */
	private boolean update = true;
	
	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	
	/**
	 * When set, an item that has started stays current past its end time, and every recheck uses
	 * DEFAULT_UPDATE_INTERVAL.
	 */
	private boolean ignoreDuration = false;

	public int id;
	/**
	 * Runs the recheck Runnables; clean always calls it, and the process methods call it whenever
	 * update is set.
	 */
	private Handler handler = null;

	// Playout data
	private PlayoutItem currentPlayoutItem;    // app gets this
	private PlayoutItem nextPlayoutItem;
	private PlayoutItem lastPlayoutItem;

	private PlayoutItem defaultPlayoutItem;

	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	
	
	// EPG data
	private EPGItem currentEPGItem;      // app gets this
	/**
	 * Raw element of the last epgItem found inside epgDataNext; it is kept as XML and read only
	 * through getEpgItemNextAttribute.
	 */
	private Element epgItemNext;
	private EPGItem defaultEPGItem;
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();



	public PlayoutFeed(Handler newHandler, int newStationID) {

		id = newStationID;
		handler = newHandler;

	}

	/**
	 * Starts with the high-quality delay selected; setHighQuality switches between the two later.
	 */
	public void setStreamDelay(long newLowQualityStreamDelay, long newHighQualityStreamDelay){
		lowQualityStreamDelay = newLowQualityStreamDelay;
		highQualityStreamDelay = newHighQualityStreamDelay;
		streamDelay = highQualityStreamDelay;
	}


	public void setFeedDelay(long newFeedDelay){
		feedDelay = newFeedDelay;
	}

	public void setBufferTime(long newBufferTime){
		bufferTime = newBufferTime;
	}

	public void setUpdate(boolean newUpdate){
		update = newUpdate;
	}

	/**
	 * Only changes streamDelay; the new delay reaches latestOffset at the next updateLists.
	 */
	public void setHighQuality(boolean isHighQuality) {
		if (isHighQuality) {
			streamDelay = highQualityStreamDelay;
		} else {
			streamDelay = lowQualityStreamDelay;
		}
	}

	public void disablePlayoutData(){
		playoutDataEnabled = false;
	}
	
	public void disableEPGData(){
		epgDataEnabled = false;
	}
	
	public void ignoreDurationEnabled(boolean ignore){
		ignoreDuration  = ignore;
	}
	
	/**
	 * Returns the internal list itself, not a copy, so callers see later merges and sorts.
	 */
	public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
		return playoutItems;
	}

	public synchronized PlayoutItem[] getPlayoutItemsArray() {

		if (playoutItems == null){
			return null;
		}

		PlayoutItem returnArray[] = new PlayoutItem[playoutItems.size()];
		playoutItems.toArray(returnArray);

		return returnArray;

	}

	/**
	 * Status is compared ignoring case, so "History" also counts; entries are cast to PlayoutItem,
	 * which is what parsePlayoutItems adds.
	 */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems() {

		ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem playoutFeedItem : playoutItems) {
			if (playoutFeedItem.status.equalsIgnoreCase("history")) {
				historyItems.add((PlayoutItem) playoutFeedItem);
			}
		}   

		return historyItems;
		
	}
	
	
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItems(boolean includeCurrentItem) {

		ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem playoutFeedItem : playoutItems) {
			if(includeCurrentItem){
				if (playoutFeedItem.status.equalsIgnoreCase("history") || playoutFeedItem.status.equalsIgnoreCase("playing")) {
					historyItems.add((PlayoutItem) playoutFeedItem);
				}
			}else{
				if (playoutFeedItem.status.equalsIgnoreCase("history")) {
					historyItems.add((PlayoutItem) playoutFeedItem);
				}
			}
			
		}   

		return historyItems;
		
	}	
	
	/**
	 * An item counts if it is marked history or if its start plus duration is before the raw
	 * device clock; latestOffset is not applied here, unlike in processPlayoutItems.
	 */
	public synchronized ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {

		ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem playoutFeedItem : playoutItems) {
			
			long currentTime = Calendar.getInstance().getTimeInMillis();
			
			if (playoutFeedItem.status.equalsIgnoreCase("history") || playoutFeedItem.time + playoutFeedItem.duration < currentTime) {
				historyItems.add((PlayoutItem) playoutFeedItem);
			}
		}   

		return historyItems;
		
	}	
	
	

	/**
	 * Set only when processPlayoutItems picks a new current item; because the list is newest
	 * first, this is the entry after it in the list, the one that started earlier.
	 */
	public synchronized PlayoutItem getPlayoutLastItem() {
		return lastPlayoutItem;
	}	

	/**
	 * The entry before the current one in the list, which starts after it; this and the previous
	 * item keep their old values when the current item is first or last in the list.
	 */
	public synchronized PlayoutItem getPlayoutNextItem() {
		return nextPlayoutItem;
	}	
	
	public synchronized ArrayList<PlayoutItem> getPlayoutFutureItems() {

		ArrayList<PlayoutItem> futureItems = new ArrayList<PlayoutItem>();
		for (PlayoutFeedItem playoutFeedItem : playoutItems) {
			if (playoutFeedItem.status.equalsIgnoreCase("queued")) {
				futureItems.add((PlayoutItem) playoutFeedItem);
			}
		}   

		return futureItems;
	}	
	
	/**
	 * Gives the status-based history selection as an array in list order, which is newest first
	 * once updateLists has sorted.
	 */
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {

		ArrayList<PlayoutItem> historyItems = getPlayoutHistoryItems();

		if (historyItems == null){
			return null;
		}

		PlayoutItem returnArray[] = new PlayoutItem[historyItems.size()];
		historyItems.toArray(returnArray);

		return returnArray;

	}	
	
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {

		ArrayList<PlayoutItem> historyItems = getPlayoutHistoryItemsByTime();

		if (historyItems == null){
			return null;
		}

		PlayoutItem returnArray[] = new PlayoutItem[historyItems.size()];
		historyItems.toArray(returnArray);

		return returnArray;

	}		
	
	public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {

		ArrayList<PlayoutItem> futureItems = getPlayoutFutureItems();

		if (futureItems == null){
			return null;
		}

		PlayoutItem returnArray[] = new PlayoutItem[futureItems.size()];
		futureItems.toArray(returnArray);

		return returnArray;

	}	

	public synchronized boolean hasPlayoutHistoryItems() {

		ArrayList<PlayoutItem> historyItems = getPlayoutHistoryItems();

		return !historyItems.isEmpty();

	}

	public synchronized boolean hasPlayoutFutureItems() {

		ArrayList<PlayoutItem> futureItems = getPlayoutFutureItems();

		return !futureItems.isEmpty();

	}	

	/**
	 * Only children named playoutItem (ignoring case) that are elements are kept, and nothing is
	 * added while playout data is disabled.
	 */
	private synchronized void parsePlayoutItems(NodeList playoutItemsNodes){

		for (int i=0; i < playoutItemsNodes.getLength(); i++) {
			Node playoutItemNode = playoutItemsNodes.item(i);
			if (playoutItemNode.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
				if (playoutItemNode.getNodeType() == Node.ELEMENT_NODE && playoutDataEnabled) {
					PlayoutItem playoutItem = new PlayoutItem();
					playoutItem.populate((Element) playoutItemNode);
					// Custom fields come from a customFields child of the item; an item without
					// one gets an empty table.
					playoutItem.addCustomFields(parseCustomFieldsNode(playoutItemNode));
					addItem(playoutItems, playoutItem);
				}
			}
		}
	}

	/**
	 * Mirrors parsePlayoutItems for epgItem children, gated on epgDataEnabled.
	 */
	private synchronized void parseEPGItems(NodeList epgItemsNodes){

		for (int i=0; i < epgItemsNodes.getLength(); i++) {
			Node epgItemNode = epgItemsNodes.item(i);
			if (epgItemNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
				if (epgItemNode.getNodeType() == Node.ELEMENT_NODE && epgDataEnabled) {
					EPGItem epgItem = new EPGItem();
					epgItem.populate((Element) epgItemNode);
					epgItem.addCustomFields(parseCustomFieldsNode(epgItemNode));
					addItem(epgItems, epgItem);
				}
			}
		}
	}

	@Override
	public void parseData(InputSource inputSource) {

		Document doc;

		try {
			// Parse and read errors are caught below and only logged, so the lists stay as they
			// were and updateLists is not run.
			doc = builder.parse(inputSource);

			// Get the nodes
			Element radioTimesElement = doc.getDocumentElement();
			NodeList radioTimesNodes = radioTimesElement.getChildNodes();

			// For each one find what it is
			for (int i=0; i < radioTimesNodes.getLength(); i++) {
				// Item elements may sit directly under the root or inside epgData or playoutData
				// wrappers. For each item sitting directly under the root, the whole sibling list
				// is handed to the parser again; addItem merges the repeats because they share
				// name and time.
				Node node = radioTimesNodes.item(i);
				// Let's see what the node is

				if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
					// Let's add them to the playoutItems
					parsePlayoutItems(radioTimesNodes);
				} else if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
					parseEPGItems(radioTimesNodes);
				}

				// epgData
				else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
					parseEPGItems(node.getChildNodes());
				} else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_NEXT_TAG)) {

					NodeList epgDataNextNodes = node.getChildNodes();

					for (int j=0; j< epgDataNextNodes.getLength(); j++) {
						Node epgItemNextNode = epgDataNextNodes.item(j);

						if (epgItemNextNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
							if (epgItemNextNode.getNodeType() == Node.ELEMENT_NODE) {
								// Each later epgItem overwrites this, so the last one in
								// epgDataNext is kept.
								epgItemNext = (Element) epgItemNextNode;
							}
						}
					}

				}

				// playoutData
				else if (node.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG)) {
					parsePlayoutItems(node.getChildNodes());
				}
			}
			// Runs once after every top-level node has been read, so sorting and the choice of
			// current item see the whole document.
			updateLists();

		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}

	}
	
	/**
	 * When set, addItem matches an existing item by name alone, so a repeat at a new time updates
	 * the old entry instead of adding a new one.
	 */
	private boolean ignoreRepeatTime = false;
	
	public void setIgnoreRepeatTime(boolean ignore){
		ignoreRepeatTime = ignore;
	}

	/**
	 * Items under MINIMUM_DURATION or with a null or empty name are logged and dropped. Because
	 * only named items are ever added here, itemLoop.name is not null in the loop below. When
	 * several entries match, the last one in list order is the one updated.
	 */
	public synchronized void addItem(ArrayList<PlayoutFeedItem> items, PlayoutFeedItem item){

		PlayoutFeedItem itemToEditAttributes = null;

		if (item.duration < PlayoutFeed.MINIMUM_DURATION) {
			Log.e(item.duration + " < " + "MINIMUM_DURATION");
		} else if (item.name != null &&
					item.name.length() > 0) {

			for (PlayoutFeedItem itemLoop : items) {
				if (itemLoop.name.equals(item.name)) {
					if(ignoreRepeatTime || itemLoop.time == item.time){
						itemToEditAttributes = itemLoop;
					}
							
				}
			}

			// Update
			if (itemToEditAttributes != null) {
				// Only time, duration and status are copied; the old entry keeps its element, name
				// and custom fields.
				itemToEditAttributes.time = item.time;
				itemToEditAttributes.duration = item.duration;
				itemToEditAttributes.status = item.status;

			// Save
			} else {

				items.add(item);  // add the new playout item
				
				// Drops the oldest item by time, wherever it stands: the list is sorted newest
				// first only by updateLists.
				if(items.size() > MAX_ITEMS){     
					// The search starts from the new item, so if it has the earliest time of all,
					// it is the one removed.
					PlayoutFeedItem oldest = item;
					for (PlayoutFeedItem itemLoop : items) if (itemLoop.time < oldest.time) oldest = itemLoop;
					items.remove(oldest);
				}
			}
		} else {
			Log.e("name: <Empty>");
		}
	}

	/**
	 * Walks the list newest first, so each future item overwrites nextStartTime, which ends up
	 * holding the soonest start still to come. Example: items at 12:10, 12:05 and 12:00, each
	 * lasting 4 minutes, with a feed time of 12:02. nextStartTime goes 12:10 then 12:05, and the
	 * 12:00 item becomes current. Since 12:05 is not before its 12:04 end, the recheck is posted 2
	 * minutes ahead.
	 */
	public synchronized void processPlayoutItems() {
		
		// Get current date in epoch time
		long currentDate = (new Date()).getTime() - latestOffset;
				
		// Used to store the time of the next playout item
		long nextStartTime = -1L;

		PlayoutItem playoutItem = null;
		
		for (int i = 0; i < playoutItems.size(); i++) {
			
			playoutItem = (PlayoutItem) playoutItems.get(i);

			// A null entry ends the pass at once, with no recheck posted.
			if (playoutItem == null) {
				return;
			}
			
			// work out end time of playout item
			long playoutEndTime = playoutItem.time + playoutItem.duration;

			// if currentTime is between time and endTime
			if (currentDate > playoutItem.time && (currentDate < playoutEndTime || ignoreDuration)) {
				
				// The current item is replaced only when it is null, or is a different object with
				// a different name. A new entry with the same name keeps the old object and sends
				// no notification.
				if (currentPlayoutItem == null || (currentPlayoutItem != playoutItem && !currentPlayoutItem.name.equals(playoutItem.name))) {

			    	currentPlayoutItem = playoutItem;
			    	
			    	// nextPlayoutItem and lastPlayoutItem change only here, on a change of current
			    	// item.
			    	if(i > 0){
			    		nextPlayoutItem = (PlayoutItem) playoutItems.get(i - 1);
			    	}
			    	
			    	if (playoutItems.size() > (i+1)) {
			    		lastPlayoutItem = (PlayoutItem) playoutItems.get(i+1);
			    	}
			    	
			    	setChanged();
					notifyObservers(currentPlayoutItem);
					
				}

				// Work out how long until next PlayoutItem starts or ends. We can
				// use this to not bother checking again until then.
				long nextCheckTime;
				// The recheck falls at whichever comes first, the soonest upcoming start or the
				// current item's end; with a next start of 12:03 in the example above, the delay
				// would be 1 minute.
				if (nextStartTime != -1L && nextStartTime < playoutEndTime) {
					nextCheckTime = nextStartTime - currentDate;
				} else {
					nextCheckTime = playoutEndTime -  currentDate;
				}

				// Update timer
				if(update){
					// Removing first keeps at most one pending recheck for this list on the
					// Handler.
					handler.removeCallbacks(checkPlayoutListTask);

					if(!ignoreDuration){
						handler.postDelayed(checkPlayoutListTask, nextCheckTime);
					}else{
						handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
					}

				}else{
					setChanged();
					notifyObservers(null);
				}

				return;

			} else if(currentDate < playoutItem.time){
				nextStartTime = playoutItem.time;
			}
		}

		// Reached when no item covers now; the reference comparison means observers hear of the
		// default only when it newly becomes current.
		if (currentPlayoutItem != defaultPlayoutItem) {
			currentPlayoutItem = defaultPlayoutItem;
            setChanged();
            notifyObservers(currentPlayoutItem);
		}		

		// Something starts later but nothing plays now, so the recheck is posted for the moment it
		// begins.
		if (nextStartTime != -1L) {

			// Check again when this new sound starts
			long nextCheckTime = nextStartTime - currentDate;

			// Update timer
			if(update){
				handler.removeCallbacks(checkPlayoutListTask);

				if(!ignoreDuration){
					handler.postDelayed(checkPlayoutListTask, nextCheckTime);
				}else{
					handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
				}

			}else{
				setChanged();
				notifyObservers(null);
			}

		} else {

				// No upcoming item known, so poll again after the default interval

				// Update timer
				if(update){
					handler.removeCallbacks(checkPlayoutListTask);

					if(!ignoreDuration){
						handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
					}else{
						handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
					}

				}else{
					setChanged();
					notifyObservers(null);
				}
		}
	}

	/**
	 * Makes the same choice as processPlayoutItems, without the next/last bookkeeping. Here
	 * ignoreDuration does not keep an ended EPG item current; it only changes the recheck delay.
	 * When nothing is current or upcoming, the list is polled every second instead of every 10
	 * seconds.
	 */
	public synchronized void processEPGItems() {
		// Get current date in miliseconds
		long currentDate = (new Date()).getTime() - latestOffset;


		// Used to store the time of the next playout item
		long nextStartTime = -1L;

		EPGItem epgItem = null;
		// Go through all the playout items
		for (int i=0; i < epgItems.size(); i++) {
			epgItem = (EPGItem) epgItems.get(i);

			if (epgItem == null) {
				return;
			}

			// work out end time of epgItem
			long epgItemEndTime = epgItem.time + epgItem.duration;

			// if currentTime is between time and endTime
			if (currentDate > epgItem.time && currentDate < epgItemEndTime) {
				// Same name-based change rule as for playout items.
				if (currentEPGItem == null || (currentEPGItem != epgItem && !currentEPGItem.name.equals(epgItem.name))) {

					currentEPGItem = epgItem;
					
					setChanged();
                    notifyObservers(currentEPGItem);
				}

				// Work out how long until next EPGItem starts or ends.  We can
				// use this to not bother checking again until then.
				long nextCheckTime;
				if (nextStartTime != -1l && nextStartTime < epgItemEndTime) {
					nextCheckTime = nextStartTime - currentDate;
				} else {
					nextCheckTime = epgItemEndTime -  currentDate;
				}
				// Update timer

				if(update){

					handler.removeCallbacks(checkEPGListTask);

					if(!ignoreDuration){
					handler.postDelayed(checkEPGListTask, nextCheckTime);
					}else{
						handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
					}

				}else{
					setChanged();
					notifyObservers(null);
				}
				return;


			} else if (currentDate < epgItem.time){
				nextStartTime = epgItem.time;
			}
		}

		// As for playout items, the default is set and announced only when it is not already
		// current.
		if (currentEPGItem != defaultEPGItem) {
			currentEPGItem = defaultEPGItem;
            setChanged();
            notifyObservers(currentEPGItem);
		}		
		
		// if we fell through, we have nothing to play right now
		// and maybe nothing in the near future.

		if (nextStartTime != -1l) {

			// Check again when this new item starts
			long nextCheckTime = nextStartTime - currentDate;

			// Update timer

			if(update){
				handler.removeCallbacks(checkEPGListTask);

				if(!ignoreDuration){
					handler.postDelayed(checkEPGListTask, nextCheckTime);
				}else{
					handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
				}

			}else{
				setChanged();
				notifyObservers(null);
			}

		} else {

			// No upcoming item known, so poll again shortly

			// Update timer

			if(update){
				handler.removeCallbacks(checkEPGListTask);
				if(!ignoreDuration){
					handler.postDelayed(checkEPGListTask, 1000);
				}else{
					handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
				}

			}else{
				setChanged();
				notifyObservers(null);
			}

		}
	}

	/**
	 * Example: a stream delay of 5000, buffer time of 10000, server offset of 0 and feed delay of
	 * 2000 give 17000. An item timed 12:00:00 then becomes current when the device clock reads
	 * 12:00:17.
	 */
	public synchronized void updateLists(){

		// Total offset applied to the device time: stream delay,
		// buffer time, server time offset and feed delay
		latestOffset = streamDelay;
		latestOffset+=bufferTime;
		latestOffset+=httpServerOffset;
		latestOffset+=feedDelay;

		// PlayoutItems can be in no particular order.  Let's sort them so
		// that they are now in time order with newest item at the start
		// of the list
		if(playoutDataEnabled){
			// The comparator returns the second time minus the first, so larger times sort first
			// and index 0 is the newest item; the process methods and the next/last lookups rely
			// on this order.
			Collections.sort(playoutItems,
					new Comparator<PlayoutFeedItem>() {
				public int compare(PlayoutFeedItem playoutItem, PlayoutFeedItem playoutItemCompare) {
					return (int) (playoutItemCompare.time - playoutItem.time);
				}
			}
					);

		}
		
		if(epgDataEnabled){
			// Sort the epgItems the same way, newest first
			Collections.sort(epgItems,
					new Comparator<PlayoutFeedItem>() {
				public int compare(PlayoutFeedItem epgItem, PlayoutFeedItem epgItemCompare) {
					return (int) (epgItemCompare.time - epgItem.time);
				}
			}
					);


		}
		processLists();
	}

	/**
	 * Not synchronized itself; each process method takes the lock on its own.
	 */
	public void processLists(){

		// Process list to see what needs be set as currentPlayoutItem
		if(playoutDataEnabled){
			processPlayoutItems();
		}

		// Process list to see what needs be set as currentEPGItem
		if(epgDataEnabled){
			processEPGItems();
		}
	}

	/*
	 * Get current EPGItem
	 * 
	 */
	public EPGItem getCurrentEPGItem() {

		if (currentEPGItem != null) {
			return currentEPGItem;
		}

		return null;
	}

	/*
	 * Get an attribute of the next EPG item taken from epgDataNext,
	 * or null if none was received.
	 * 
	 */
	public String getEpgItemNextAttribute(String attribute){
		// DOM getAttribute returns an empty string for an absent attribute, so null here means no
		// epgDataNext item was received.
		if(epgItemNext!=null)
			return epgItemNext.getAttribute(attribute);
		return null;
	}


	/*
	 * Get current PlayoutItem
	 * 
	 */
	public PlayoutItem getCurrentPlayoutItem() {

		if (currentPlayoutItem != null) {
			return currentPlayoutItem;
		}

		return null;
	}

	// INIT DEFAULTS

	public void initDefaultItems(StationsFeed stationsFeed, int stationID){

		// The defaults use this feed's id, while the station is looked up by the stationID
		// argument.
		defaultEPGItem = new EPGItem(id);
		defaultPlayoutItem = new PlayoutItem(id);

		Station station = stationsFeed.getStation(stationID);

		// When no station is found, the defaults exist but keep their unset fields, and the
		// current items and lists are left alone.
		if (station != null) {

			defaultPlayoutItem.type = ""; // Set type empty
			defaultPlayoutItem.time = 0l; // Set time 0
			defaultPlayoutItem.imageUrl = station.getValue("defaultNowPlayingImageUrl");
			defaultPlayoutItem.duration = 0;
			defaultPlayoutItem.artist = "";
			defaultPlayoutItem.buyUrl1 = "";
			defaultPlayoutItem.album = "";
			defaultPlayoutItem.name = station.getValue("defaultNowPlayingTitle");

			if (defaultPlayoutItem.name == null) {
				defaultPlayoutItem.name = "";    
			}

			defaultEPGItem.name = station.getValue("defaultNowEpgTitle");
			if (defaultEPGItem.name == null) {
				defaultEPGItem.name = station.getValue("defaultEpgName");
				if (defaultEPGItem.name == null) {
					defaultEPGItem.name = "";
				}
			}

			defaultEPGItem.description = station.getValue("defaultNowEpgSubtitle");
			if (defaultEPGItem.description == null) {
				defaultEPGItem.description = "";
			}

			defaultEPGItem.imageUrl = station.getValue("defaultNowEpgImageUrl");
			defaultEPGItem.time = 0l; // Set time 0
			defaultEPGItem.duration = 0;

			// Makes the defaults current without notifying observers, and empties both lists so
			// old items cannot be chosen.
			currentPlayoutItem = defaultPlayoutItem;
			currentEPGItem = defaultEPGItem;
			
			epgItems.clear();
			playoutItems.clear();
		}

	}

	/**
	 * The default items are kept, so the next process pass moves from null to the default and
	 * notifies observers; both pending rechecks are cancelled.
	 */
	public void clean() {
        currentPlayoutItem = null;
        currentEPGItem = null;

        if (epgItems != null) {
        	epgItems.clear();
        }

        if (playoutItems != null) {
        	playoutItems.clear();
        }

		handler.removeCallbacks(checkPlayoutListTask);

		handler.removeCallbacks(checkEPGListTask);
	}

	/**
	 * Posted on the Handler by processPlayoutItems; while update is set, each run schedules the
	 * next one through that method.
	 */
	private Runnable checkPlayoutListTask = new Runnable() {
	    public void run() {
	        processPlayoutItems();
	    }
	};
	
	private Runnable checkEPGListTask = new Runnable() {
	    public void run() {
	        processEPGItems();
	    }
	};
	
	/**
	 * Returns an empty table when the node has no customFields child. Each customField needs both
	 * a name and a value attribute, and a later field with the same name overwrites an earlier
	 * one. These tag names are matched case-sensitively, unlike the item tags.
	 */
	public Hashtable<String, String> parseCustomFieldsNode(Node node){

		Hashtable<String,String> customFieldsHash = new Hashtable<String, String>();

		Node customFieldsContainerNode = findSubNode(CUSTOM_FIELDS_TAG, node);

		if (customFieldsContainerNode != null) {
			NodeList customFields = customFieldsContainerNode.getChildNodes();
			int cflen = customFields.getLength();
			for (int j = 0; j < cflen; j++) {
				Node customField = customFields.item(j);
				if (customField.getNodeName().equals(CUSTOM_FIELD_TAG)) {
					NamedNodeMap attrs = customField.getAttributes();
					String name = null;
					String value = null;
					for (int k = 0; k < attrs.getLength(); k++) {
						Attr attr = (Attr) attrs.item(k);
						if (attr.getNodeName().equals("name")) {
							name = attr.getNodeValue();
						} else if (attr.getNodeName().equals("value")) {
							value = attr.getNodeValue();
						}
					}
					if (name != null && value != null) {
						customFieldsHash.put(name, value);
					}                    
				}
			}
		} 

		return customFieldsHash;
	}

	/**
	 * Looks only at direct children. Returns the first element child with exactly this name, or
	 * null when the root is not an element, has no children or has no match.
	 */
	public Node findSubNode(String nodeName, Node rootNode) { 

		if (rootNode.getNodeType() == Node.ELEMENT_NODE){
			// Look through the direct child elements
			if (rootNode.hasChildNodes()) {
				Node returnNode = null;

				NodeList childNodes = rootNode.getChildNodes();
				for (int s = 0; s < childNodes.getLength(); s++) {

					Node childNode = childNodes.item(s);

					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						if (childNode.getNodeName().equals(nodeName)) {
							returnNode = childNode;
							break;
						}
					}
				}

				return returnNode;
			}
		} 

		return null; // Not found this is a string or something else
	}
}
