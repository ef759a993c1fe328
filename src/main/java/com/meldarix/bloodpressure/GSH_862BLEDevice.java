/*
 * Drives a blood-pressure cuff over Bluetooth LE. When services are discovered, it turns on
 * notifications through a queue of descriptor writes, and it sends a password built from the
 * device's MAC address, which a timer resends until the device accepts it. Incoming values go
 * through the callback: 12-byte measurement records become BloodPressureData for the manager
 * callback and are acknowledged with a write, and 3-byte cuff and command replies are logged or
 * set the password-reply flag. The callback, the timer task and the discovery code share the GATT
 * handle, the descriptor queue, the command-write characteristic and that flag. Discovery must run
 * first, because acknowledgments and password resends use the characteristic stored there.
 */
package com.meldarix.bloodpressure;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import com.meldarix.api.BleDevice;
import com.meldarix.api.BleDeviceCallback;
import com.meldarix.api.BleManagerCallback;
import com.meldarix.api.BloodPressureData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GSH_862BLEDevice {
	private static String TAG = "GSH_862B";
	private static String strName = "GSH_862B";
	/**
	 * This service UUID is also the one handed to bleDevice below, together with the callback.
	 */
	protected static final UUID UUID_BP_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BP_INDICATE_CHARACTERISTIC = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BP_COMMAND_CHARACTERISTIC = UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BP_CUFF_CHARACTERISTIC = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	public static final UUID UUID_DIS_FIRMWARE_VERSION_CHARACTERISTIC = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
		
	/**
	 * The password exchange and the measurement acknowledgment both use the write and notify
	 * characteristics of this service.
	 */
	protected static final UUID UUID_BP_CMD_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BP_CMD_WRITE_CHARACTERISTIC = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BP_CMD_NOTIFY_CHARACTERISTIC = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
	
	private BluetoothGattCharacteristic m_Characteristic_CMD	;
	
	private BluetoothGattCharacteristic 	m_Characteristic_BP_INDICATE;
	private BluetoothGattCharacteristic 	m_Characteristic_BP_CUFF;
	private BluetoothGattCharacteristic	    m_Characteristic_Firmware;
	private BluetoothGattCharacteristic     m_Characteristic_CMD_WRITE;
	
	private Timer timer_password = new Timer();
	private Timer timer_FWversion = new Timer();
	private Timer timer_Indicate = new Timer();
	private Timer timer_CUFF_Notify = new Timer();
	
	private Timer timer_CMD_Notify = new Timer();
	
	/**
	 * This flag belongs to this device, and is shared by its callback and its timer task.
	 */
	private volatile boolean b_got_password_reply = false;
	private boolean s_write = false;
	/**
	 * Static, so every instance shares these and each discovery overwrites them with the latest
	 * MAC sum and its split bytes.
	 */
	public static int mac_summary = 0;
	public static String[] mac_string_save = new String[6];
	
	private BluetoothGatt m_bleGatt;
	
	/**
	 * At most eight descriptors can wait in the queue at once, counting all services of one
	 * discovery.
	 */
	private static int writeDescriptorQueueAmount = 8;
	private BluetoothGattDescriptor[] m_descriptor_Queue = new BluetoothGattDescriptor[writeDescriptorQueueAmount];
	private int writeDescriptorQueueIdx = 0;
	
	private static int readCharacteristicQueueAmount = 8;
	private BluetoothGattCharacteristic[] m_readCharacteristic_Queue = new BluetoothGattCharacteristic[readCharacteristicQueueAmount];
	private int ReadCharacteristicQueueIdx = 0;
	
	@SuppressLint("NewApi")
	protected BleDeviceCallback.bleDeviceCallback mBleDeviceCallback = new BleDeviceCallback.bleDeviceCallback() {
		
		@Override
		public void onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		}
	
		@Override
		public void onDisconnectDevice(BluetoothDevice device) {
		}

		@Override
		public void onConnectDevice(BluetoothDevice device) {
		}

		@Override
		public void onUpdateValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device,
				BluetoothGattCharacteristic gattCharacteristic, BleManagerCallback callback) {
			
			Log.d(TAG,gattCharacteristic.getUuid().toString());
			
			byte[] byteData = gattCharacteristic.getValue();
			
			if(byteData == null)
				return;
			
			// Record layout read here: bytes 1–2 are systolic, 3–4 diastolic and 7–8 heart rate,
			// each with the high byte first. Byte 10 sets the IH value. Any other length is
			// dropped.
			if(UUID_BP_INDICATE_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
				if(byteData ==null || byteData.length != 12)
					return;
				
				int intBP_SYS_Msb = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
				int	intBP_SYS_Lsb = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
				int intBP_DIA_Msb = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
				int	intBP_DIA_Lsb = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
				int intHR_Msb = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
				int	intHR_Lsb = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
				int intTempIH = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
				
				// For example, byte 1 = 0x00 and byte 2 = 0x78 give (0 << 8) + 120 = 120.
				int intBP_SYS = intBP_SYS_Msb;	
				intBP_SYS = intBP_SYS << 8;
				intBP_SYS += intBP_SYS_Lsb;
				int intBP_DIA = intBP_DIA_Msb;	
				intBP_DIA = intBP_DIA << 8;
				intBP_DIA += intBP_DIA_Lsb;
				int intHR = intHR_Msb;	
				intHR = intHR << 8;
				intHR += intHR_Lsb;				
				// IH is 1 only when byte 10 is exactly 0x04, and 0 for every other value.
				int intIH  = (intTempIH == 0x04)? 1:0;
				
				Log.d(TAG, "sys ="+intBP_SYS+",dia ="+intBP_DIA+",HR ="+intHR);
				
				BloodPressureData bpData = new BloodPressureData(intBP_SYS, intBP_DIA, intHR, intIH);
				callback.doReceiveBloodPressureMeasurementData(device, bpData);
				Log.d(TAG, "callback ReceiveBloodPressureMeasurementData");
				
				// Acknowledge the received measurement
				byte[] writeValue = new byte[]{(byte) 0xA0,(byte) 0x4F,(byte) 0x4B,(byte) 0x0A};
				// Uses the command-write characteristic stored during discovery. This overwrites
				// the password value it held, so any later timer resend sends these bytes instead.
				m_Characteristic_CMD_WRITE.setValue(writeValue);
				gatt.writeCharacteristic(m_Characteristic_CMD_WRITE);				
				
			}else if(UUID_BP_CUFF_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
			    // A cuff value counts only when it is exactly 3 bytes long: byte1 << 8 plus byte2,
			    // for example 0x00, 0x64 gives 100 mmHg. It is only logged.
			    if(byteData.length == 3)	{				
					int intflag  = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					int intbyte1 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					int intbyte2 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
					int intCuff =intbyte1;
					intCuff = intCuff << 8;
					intCuff += intbyte2;
					
					Log.d(TAG + "_Cuff", "Cuff = "+intCuff+"mmHg");
				}
				
			}else if(UUID_BP_COMMAND_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
				if(byteData.length == 3)	{				
					int intbyte0 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					int intbyte1 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					int intbyte2 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
					// Both this branch and the notify branch below accept the same reply, because
					// 'O' is 0x4f and 'K' is 0x4b. Either one stops the password timer on its next
					// run.
					if((intbyte0 == 0xcc) && (intbyte1 == 0x4f) && (intbyte2 == 0x4b)){
					    
							b_got_password_reply =  true; 
					    
					}
				}	
				
			}else if(UUID_BP_CMD_NOTIFY_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
				if(byteData.length == 3)	{				
					int intbyte0 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					int intbyte1 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					int intbyte2 = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
					if((intbyte0 == 0xcc) && (intbyte1 == 'O') && (intbyte2 == 'K')){
					  
					  b_got_password_reply =  true; 
					  
					  Log.d(TAG, "驗證成功!");
					  
					}
					else if((intbyte0 == 0xcc) && (intbyte1 == 'U') && (intbyte2 == 0xaa)){
						  
						  Log.d(TAG, "驗證錯誤!");
						  
						}
				}				
			}
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void onReceiveCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				BluetoothDevice device) {
			
			Log.d(TAG,"ReceiveCharacteristicWrite ="+characteristic.getUuid().toString());
		}

		@Override
		public void onDiscoverCharacteristicsForService(BluetoothGatt bleGatt,
				BluetoothDevice device, List<BluetoothGattService> gattServices) {
			check_Service_and_Characteristic(bleGatt, gattServices);
			
		}

		@Override
		public void onReceiveDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor,
				BluetoothDevice bluetoothDevice) {
			// Each finished descriptor write starts the next queued one. This chaining matters
			// because Android's GATT client handles one pending operation at a time. The write
			// status is not checked.
			onDescriptorWriteQueue();
		}		
	};
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void check_Service_and_Characteristic(BluetoothGatt bleGatt, List<BluetoothGattService> gattServices) {
		
		// Stored so that the queue drain and the timer task can write without a GATT argument.
		m_bleGatt = bleGatt;
		// A new discovery starts an empty queue: writes left from an earlier link are dropped.
		writeDescriptorQueueIdx = 0;
		
		for (BluetoothGattService gattService : gattServices) {
			
			if(UUID_BP_CMD_SERVICE.equals(gattService.getUuid())){
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					
					if(UUID_BP_CMD_NOTIFY_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
						BluetoothGattCharacteristic mDeviceCharacteristic = gattService.getCharacteristic(UUID_BP_CMD_NOTIFY_CHARACTERISTIC);
						if(bleGatt.setCharacteristicNotification(mDeviceCharacteristic, true)){
							BluetoothGattDescriptor descriptor = mDeviceCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							// Enqueuing this descriptor also starts the drain right away.
							// Descriptors queued from the blood-pressure service only wait until a
							// completion arrives, so they go out after this one.
							m_descriptor_Queue[writeDescriptorQueueIdx++] = descriptor;
							
							onDescriptorWriteQueue();
						}
					}else if(UUID_BP_CMD_WRITE_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
					
					  b_got_password_reply = false;
						
					  // Password: 0xCC followed by the 16-bit sum of the MAC address bytes
					  mac_summary = 0;
					  // The address is split on ':' into six hex pairs and summed. For example
					  // AA:BB:CC:DD:EE:FF gives 170+187+204+221+238+255 = 1275 = 0x04FB, so the
					  // value sent is CC 04 FB. The largest possible sum, 6 × 255 = 1530, fits in
					  // 16 bits.
					  String[] MAC_string =bleGatt.getDevice().getAddress().split(":");
					  mac_string_save = MAC_string;
					  for(int i=0;i<6;i++){
					  		mac_summary += Integer.parseInt(MAC_string[i],16);
					  }					
					  byte[] writeValue = new byte[] {(byte) 0xCC, (byte) ((mac_summary & 0xFF00) >> 8), (byte) (mac_summary & 0x00FF)};
					  
					  m_bleGatt = bleGatt;
					  m_Characteristic_CMD_WRITE = gattCharacteristic;
					  gattCharacteristic.setValue(writeValue);
					  
				  	  // A timer left from an earlier discovery is cancelled first, so only one
				  	  // resend loop runs at a time.
				  	  if(timer_password != null){
						  timer_password.cancel();
				  	      timer_password.purge();
				  	      timer_password = null;
				  	  }
					  try{
					  	  timer_password = new Timer();
						  // Sends the first password write after 2 s, then repeats every 3 s until
						  // b_got_password_reply is set. A TimerTask can be scheduled only once, so
						  // each discovery schedules a new one that runs task.
						  timer_password.schedule(new TimerTask() { @Override public void run() { task.run(); } }, 2000, 3000 );	
					  }catch( IllegalStateException ie ){}	  
					  
					}
				}
			}else if(UUID_BP_SERVICE.equals(gattService.getUuid())){
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					
					Log.d("osk", "BPM charact uuid"+gattCharacteristic.getUuid());
					if(UUID_BP_INDICATE_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
						BluetoothGattCharacteristic mDeviceCharacteristic = gattService.getCharacteristic(UUID_BP_INDICATE_CHARACTERISTIC);
						// These descriptors are only enqueued here. They are written when the
						// drain is started by the command-notify setup or by later completions.
						if(bleGatt.setCharacteristicNotification(mDeviceCharacteristic, true)){
							BluetoothGattDescriptor descriptor = mDeviceCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							m_descriptor_Queue[writeDescriptorQueueIdx++] = descriptor;
							
						}
					}else if(UUID_BP_CUFF_CHARACTERISTIC.equals(gattCharacteristic.getUuid())){
						BluetoothGattCharacteristic mDeviceCharacteristic = gattService.getCharacteristic(UUID_BP_CUFF_CHARACTERISTIC);
						if(bleGatt.setCharacteristicNotification(mDeviceCharacteristic, true)){
							BluetoothGattDescriptor descriptor = mDeviceCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							m_descriptor_Queue[writeDescriptorQueueIdx++] = descriptor;
							
						}
					}
				}
			}	
		}
	}
	
	public void onDescriptorWriteQueue(){
		// Dequeue: writes the head entry, lowers the count and shifts every slot left by one, with
		// the last slot set to null. Nothing happens when the count is zero. The result of
		// writeDescriptor is not checked.
		if(writeDescriptorQueueIdx != 0 ){			
			m_bleGatt.writeDescriptor(m_descriptor_Queue[0]);
			writeDescriptorQueueIdx --;
			
			for(int j=0;j<writeDescriptorQueueAmount;j++)
			{
				if(j < (writeDescriptorQueueAmount-1) )
					m_descriptor_Queue[j] = m_descriptor_Queue[j+1];
				else
					m_descriptor_Queue[j] = null;
			}
		}
	}
	
	// Resends the password until the device replies
	TimerTask task = new TimerTask() {
		
		@Override
		public void run(){
			
			// Runs on the Timer's thread. The flag is volatile, so a reply seen by the GATT
			// callback shows up on the next tick.
			if( b_got_password_reply ){ 
			    
				if(timer_password != null){
					timer_password.cancel();
					timer_password.purge();
			    	timer_password = null;
			    }
			}
			else{	
				
				// While no reply has come, this rewrites whatever value the command characteristic
				// holds every 3 seconds.
				boolean write = m_bleGatt.writeCharacteristic(m_Characteristic_CMD_WRITE);	
				Log.d(TAG,"write = "+write);
			}
		}
	};
	
	/**
	 * Field initializers run in declaration order, so mBleDeviceCallback already exists when it is
	 * passed here.
	 */
	public BleDevice bleDevice = new BleDevice(strName, UUID_BP_SERVICE.toString(), mBleDeviceCallback);
}
