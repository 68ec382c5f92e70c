/*
 * Lists the machine's network adapters and, for Ethernet adapters, a MAC string fetched straight
 * from the device. AdapterUtil calls GetAdaptersInfo into a byte buffer and walks it with one
 * shared offset cursor, building an Adapterinfo per record. RealmacFinder loads kernel32, gets
 * that list, and for each adapter of type MIB_IF_TYPE_ETHERNET opens the device by name and sends
 * a DeviceIoControl request, storing the formatted reply as realmac. main and getMacs are the
 * public entry points and both go through RealmacFinder.
 */
package com.callebex.npclient.system;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * getMacs and main are the public entry points; the nested helpers are driven only from them.
 */
public class NAHelper {

	/**
	 * Reads adapter records straight out of the buffer GetAdaptersInfo fills, using the shared
	 * offset cursor. Pointers are read at the native pointer size and lease fields as 8 bytes.
	 */
	private static class AdapterUtil{

		/**
		 * Bound to iphlpapi through JNA in getAdapters.
		 */
		public interface IphlpLib extends StdCallLibrary{
			
			/**
			 * The buffer is filled in place; pOutBufLen passes in the buffer length and comes back
			 * with the length the call needs.
			 */
			public int GetAdaptersInfo(byte[] pAdapterInfo, IntByReference pOutBufLen);
			
			static class IP_ADDR_STRING extends Structure{
				public int pnext =0;
				public byte[] IP_ADDRESS_STRING = new byte[16];
				public byte[] IP_MASK_STRING = new byte[16];
				public int Context;

				@Override
				protected List<String> getFieldOrder() {
					return null;
				}
			}

			/**
			 * Only size() of this class is used, to size the first buffer; records are parsed by
			 * byte offsets in parseAdapter, not through these fields.
			 */
			static class IP_ADAPTER_INFO extends Structure{
				public int pnext;
				public int ComboIndex;
				public byte[] AdapterName = new byte[nameLength+4];
				public byte[] Description = new byte[descriptionLength+4];
				public int AddressLength;
				public byte[] Address = new byte[addressLength];
				public int index;
				public int Type;
				public int DhcpEnabled;
				public int CurrentIpAddress;
				public IP_ADDR_STRING IpAddressList = new IP_ADDR_STRING();
				public IP_ADDR_STRING GatewayList = new IP_ADDR_STRING();
				public IP_ADDR_STRING DhcpServer = new IP_ADDR_STRING();
				public int HaveWins;
				public IP_ADDR_STRING PrimaryWinsServer = new IP_ADDR_STRING();
				public IP_ADDR_STRING SecondaryWinsServer= new IP_ADDR_STRING();
				public int LeaseObtained;
				public int LeaseExpires;

				@Override
				protected List<String> getFieldOrder() {
					return null;
				}

			}
		}



		
		/**
		 * Name and description slots are read as the length plus 4 bytes; the hardware address
		 * slot is addressLength bytes whatever length the record reports.
		 */
		private static int nameLength = 256;
		private static int descriptionLength = 128;
		private static int addressLength = 8;
		/**
		 * Return code that makes getAdapters retry once with the length the first call reported.
		 */
		private static int bufferOverflowError = 111;
		/**
		 * One address entry in parseIpInfo: on 64-bit, 8 + 16 + 16 + 4 = 44, aligned up to 48; on
		 * 32-bit, 4 + 16 + 16 + 4 = 40.
		 */
		private static int ipEntrySize = Native.POINTER_SIZE == 8 ? 48 : 40;
	
		/**
		 * Calls GetAdaptersInfo at most twice, then parses records one after another until the
		 * cursor reaches the buffer end; any non-zero result after the retry is thrown.
		 */
		public Vector<Adapterinfo> getAdapters() throws Exception{
			IphlpLib lib = Native.load("iphlpapi",IphlpLib.class);
			int size = new IphlpLib.IP_ADAPTER_INFO().size();
			byte[] buf = new byte[size];
			IntByReference ref = new IntByReference(size);
			int r = lib.GetAdaptersInfo(buf, ref);
			if(r == bufferOverflowError){
				buf = new byte[ref.getValue()];
				r =lib.GetAdaptersInfo(buf, ref);
			}
			if(r !=0) {throw new Exception("不明错误" + r);}
			
			Vector<Adapterinfo> adapterInfoList = new Vector<Adapterinfo>();
			// The cursor must be reset here because every read helper advances the same field.
			offset = 0;
			while(offset <buf.length){
				parseAdapter(buf,adapterInfoList);
			}
			return adapterInfoList;
		}
		

		/**
		 * Shared read cursor for parseAdapter, parseIpInfo and readPointer, so one instance can
		 * parse only one buffer at a time.
		 */
		int offset = 0;
		
		/**
		 * Reads one adapter record at offset and leaves offset just past it. Each address entry
		 * takes ipEntrySize bytes: next pointer, address 16, mask 16, context 4, then padding.
		 */
		void parseAdapter(byte[] buf,Vector<Adapterinfo> adapterInfoList){
			Adapterinfo ad = new Adapterinfo();
			adapterInfoList.add(ad);
			// The next-adapter pointer is kept so the extra address entries can be counted below.
			int nexpos = readPointer(buf);
			//跳过ComboIndex
			offset +=4;
			ad.adaptername = readString(buf,offset,nameLength + 4);
			offset +=nameLength + 4;
			ad.desc = readString(buf,offset,descriptionLength + 4);
			offset +=descriptionLength + 4;
			// The reported address length picks how many bytes toMacString formats; the cursor
			// still moves by the fixed slot size.
			int lenMac = readInt(buf,offset);
			offset +=4;
			ad.mac = toMacString(buf,offset,lenMac);
			offset +=addressLength;
			ad.index = readInt(buf,offset);
			offset +=4;
			ad.type = readInt(buf,offset);
			offset +=4;
			// True only for the value 1.
			ad.dhcpenabled = readInt(buf,offset)==1;
			offset +=4;
			// Read only to move the cursor past the current-address pointer.
			int currenipAdress = readPointer(buf);
			
			ad.iplist = new Vector<Adapterinfo.Ipinfo>();
			Adapterinfo.Ipinfo ipInfo = parseIpInfo(buf);
			ad.iplist.add(ipInfo);

			ad.gateway = parseIpInfo(buf);
			ad.dhcpserver = parseIpInfo(buf);

			// Read only to move the cursor past this field.
			int haveWins=readInt(buf,offset);
			offset +=4;
			ad.primaryWinssvr= parseIpInfo(buf);
			ad.secondaryWinssvr= parseIpInfo(buf);

			// The lease fields are 8 bytes each and must start on an 8-byte boundary; only their
			// low 4 bytes are read.
			align(8);
			int leaseObtained = readInt(buf,offset);
			offset +=8;
			int leaseExpires= readInt(buf,offset);
			offset +=8;
			
			int rpos = 0;
			// Extra addresses are counted from raw pointer values. The distance from the first
			// entry's next to the adapter's next is read as ipEntrySize-byte entries. With no next
			// adapter, entries are read to the end of the buffer; a first
			// next of 0 means no extras.
			if(ad.iplist.firstElement().next==0) ;
			else if(nexpos!=0){
				// Example on 64-bit: if the adapter's next pointer is 96 bytes past the first
				// entry's next, two 48-byte entries are read.
				int datalen= nexpos - ad.iplist.firstElement().next ;
				while(datalen>0){
					ipInfo = parseIpInfo(buf);
					ad.iplist.add(ipInfo);
					datalen -=ipEntrySize;	
				}
			}else{
				int len = buf.length - offset;
				while(len>0){
					ipInfo = parseIpInfo(buf);
					ad.iplist.add(ipInfo);
					len -=ipEntrySize;	
				}
			}
		}

		/**
		 * Aligns to the pointer size, reads the low 4 bytes little-endian, then skips the whole
		 * pointer. On 64-bit, from offset 4 it aligns to 8, reads bytes 8 to 11 and leaves offset
		 * at 16.
		 */
		private int readPointer(byte[] buf){
			align(Native.POINTER_SIZE);
			int p = readInt(buf,offset);
			offset += Native.POINTER_SIZE;
			return p;
		}

		/**
		 * Rounds the cursor up to a multiple of n: with n = 8, offset 13 becomes (13 + 7) / 8 * 8
		 * = 16; offsets already aligned stay put.
		 */
		private void align(int n){
			offset = (offset + n - 1) / n * n;
		}
		
		Adapterinfo.Ipinfo parseIpInfo(byte[] buf){
			Adapterinfo.Ipinfo ip = new Adapterinfo.Ipinfo();
			ip.next = readPointer(buf);
			ip.ip = readString(buf,offset,16);
			offset +=16;
			ip.mask = readString(buf,offset,16);
			offset +=16;
			//跳过Context
			offset +=4;
			// The trailing align makes each entry take ipEntrySize bytes, for example 44 rounded
			// up to 48 on 64-bit.
			align(Native.POINTER_SIZE);
			return ip;
		}
		
		/**
		 * Formats len bytes as two-digit lowercase hex joined by dashes; bytes 0x0A and 0xFF give
		 * "0a-ff", and len 0 gives "".
		 */
		public static String toMacString(byte[] bt,int offset ,int len) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				int r = bt[offset + i];
				if(r<0) r= r + 256;
				String segment = Integer.toHexString(r);
				if(segment.length() < 2){
					segment = "0" + segment;
				}
				if(sb.length() > 0) sb.append("-");
				sb.append(segment);
			}
			return sb.toString();
		}
		
		/**
		 * Decodes with the platform default charset and cuts at the first zero byte.
		 */
		private String readString(byte[] buf,int pos ,int len){
			String s = new String(buf,pos,len);
			return s.substring(0,s.indexOf(0));
		}
		
		/**
		 * Little-endian: bytes 01 02 00 00 give 0x0201 = 513; negative bytes are lifted by 256
		 * first so they don't sign-extend.
		 */
		int readInt(byte[] buf,int pos){
			int i =0;
			int n =0;
			for(int r = 0;r<4;r++){
				int b = buf[pos + r];
				if(b<0) b= b + 256;
				i = i | b <<n;
				n = n+8;
			}
			return i;
		}
		
		
	}
	
	/**
	 * Filled field by field in parseAdapter; realmac is set afterwards by RealmacFinder.
	 */
	public static class Adapterinfo{
		public static final int MIB_IF_TYPE_OTHER = 1;
		public static final int MIB_IF_TYPE_ETHERNET = 6;
		public static final int IF_TYPE_ISO88025_TOKENRING = 9;
		public static final int MIB_IF_TYPE_PPP = 23;
		public static final int MIB_IF_TYPE_LOOPBACK = 24;
		public static final int MIB_IF_TYPE_SLIP = 28;
		public static final int IF_TYPE_IEEE80211 = 71;
		
		private String adaptername;
		private String desc;
		private String mac;
		/**
		 * Stays null unless RealmacFinder sets it, which it does only for Ethernet-type adapters.
		 */
		private String realmac;
		/**
		 * The first entry is the one embedded in the record; any further ones follow in buffer
		 * order.
		 */
		private Vector<Ipinfo> iplist;
		private Ipinfo gateway;
		private Ipinfo dhcpserver;
		private Ipinfo primaryWinssvr;
		private Ipinfo secondaryWinssvr;
		private int index;
		private int type;
		private boolean dhcpenabled;
		
		public String getAdaptername() {
			return adaptername;
		}

		public String getDesc() {
			return desc;
		}

		public String getMac() {
			return mac;
		}
		
		public String getRealmac() {
			return realmac;
		}
		
		public void setRealmac(String realmac) {
			this.realmac = realmac;
		}

		public Vector<Ipinfo> getIplist() {
			return iplist;
		}

		public Ipinfo getGateway() {
			return gateway;
		}

		public Ipinfo getDhcpserver() {
			return dhcpserver;
		}

		public Ipinfo getPrimaryWinssvr() {
			return primaryWinssvr;
		}

		public Ipinfo getSecondaryWinssvr() {
			return secondaryWinssvr;
		}

		public int getIndex() {
			return index;
		}

		public int getType() {
			return type;
		}

		public boolean isDhcpenabled() {
			return dhcpenabled;
		}

		public static class Ipinfo{
			/**
			 * Low 32 bits of the entry's next pointer, used in parseAdapter only to count extra
			 * entries.
			 */
			int next;
			String ip;
			String mask;
			
			public String getIp() {
				return ip;
			}
			public String getMask() {
				return mask;
			}
			
			public void dump(){
				Category logger = Category.getInstance("MAC");
				logger.info(ip + " " + mask);
			}
		}
		
		public void dump(){
			Category logger = Category.getInstance("MAC");
			logger.info("============index="+index);
			logger.info("name=" + adaptername);
			logger.info("desc=" + desc);
			logger.info("mac=" + mac);
			logger.info("realmac=" + realmac);
			logger.info("type=" + type);
			System.out.print("IP:");
			for(Ipinfo ip:iplist){
				ip.dump();
			}
			logger.info("gateway:");
			gateway.dump();
			logger.info("dhcpserver:");
			dhcpserver.dump();
			logger.info("primaryWinssvr:");
			primaryWinssvr.dump();
			logger.info("secondaryWinssvr:");
			secondaryWinssvr.dump();
		}
		
		
	}
	
	
	
	private static class RealmacFinder{
		
		private static int genericWrite = 0x40000000;
		private static int genericRead = 0x80000000;
		private static int openExisting = 3;
		private static int fileAttributeNormal = 0x00000080;
	
		private static int ioctlWriteAccess = 0x40000000;
		private static int fileFlags = 0x04000000;
		private static int fileShareRead = 0x00000001;
		private static int fileShareWrite = 0x00000002;
		
		private static int ioctlCodeBase = 0x80000000 | 0x10 ;
		private static int ioctlControlCode = 0x0001010E ;
		
		private static int deviceType = 0x00000017;
		private static int accessMode = 0;
		private static int methodBuffered = 0x02;
		private static int fillPattern = 0x01010101;
		
		
		
		/**
		 * kernel32 functions bound through JNA; handles are passed as int.
		 */
		public interface K32 extends StdCallLibrary{
			
			public int DeviceIoControl(
					int hDevice,
					int controlCode,
					byte[] inputBuffer,
					int inputBufferSize,
					byte[] outputBuffer,
					int outputBufferSize,
					IntByReference bytesReturned ,
					int overlapped);
			
			public int CreateFileA(
					String lpFileName,
					int dwAccess,
					int dwSharemode,
					int securityAttr,
					int dwCreateFlags,
					int dwFlags,
					int Otemplatefile);
			
			public int GetLastError();
			
			public int CloseHandle(int k);
			
		}
		
		/**
		 * The kernel32 binding must be loaded before queryRealMac runs, since that method uses the
		 * field. Adapters of other types are returned with realmac left null.
		 */
		public Vector<Adapterinfo> getAdaptersWithRealMac() throws Exception{
			kernel32Lib = Native.load("kernel32",K32.class);
			AdapterUtil iph = new AdapterUtil();
			Vector<Adapterinfo> ads = iph.getAdapters();
			
			for(Adapterinfo e:ads){
				if(e.getType() !=Adapterinfo.MIB_IF_TYPE_ETHERNET ) continue;
				e.setRealmac( this.queryRealMac(e.getAdaptername()));
			}
			
			return ads;
		}
		
		K32 kernel32Lib = null;
		
		/**
		 * GetLastError value from the latest failed open or control call; it is not cleared on
		 * success.
		 */
		int lastError = 0;
		
		/**
		 * Returns null if the device can't be opened or the request fails, otherwise the reply
		 * bytes as uppercase dash-separated hex, for example "0A-FF". The handle is closed in
		 * finally on both paths after a successful open.
		 */
		private String queryRealMac(String adname){
			String dname = "//./" + adname;
			int kk = kernel32Lib.CreateFileA(dname,genericRead | genericWrite ,fileShareRead | fileShareWrite, 0,openExisting ,0 ,0 );
			if(kk < 0){
				lastError = kernel32Lib.GetLastError();
				
				return null;
			}
			try{
				byte[] inbuf = new byte[4];
				inbuf[0] = 0x01;
				inbuf[1] = 0x01;
				inbuf[2] = 0x01;
				inbuf[3] = 0x01;
				
				int controlcode = ctlCode(deviceType,0 ,methodBuffered, accessMode );
				byte[] outbuf = new byte[0x100];
				IntByReference bytesReturned  = new IntByReference(outbuf.length );
				
				int b = kernel32Lib.DeviceIoControl(kk ,controlcode,inbuf , inbuf.length, outbuf, outbuf.length, bytesReturned ,0);
				if(b != 1) {
					lastError = kernel32Lib.GetLastError();
					return null;
				}
				
				// Only bytesReturned bytes of the 256-byte buffer are formatted.
				return AdapterUtil.toMacString(outbuf, 0,bytesReturned.getValue()).toUpperCase();
			}finally{
				kernel32Lib.CloseHandle(kk);
			}
		
		}
		
		/**
		 * Packs the fields by shifting: ctlCode(0x17, 0, 2, 0) is (0x17 << 16) | 2 = 0x170002.
		 */
		static int ctlCode(int DeviceType, int Function, int Method, int Access){
			return ((DeviceType << 16)| (Access << 14) | (Function << 2 ) | Method);
		}
	}

	/**
	 * Prints each adapter's realmac, which shows "null" for adapters that were skipped or failed.
	 */
	public static void main(String[] args) {
		RealmacFinder iph = new RealmacFinder();
		try {
			Vector<Adapterinfo> list = iph.getAdaptersWithRealMac();
			for(Adapterinfo e:list){
				System.out.println(e.getRealmac());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects realmac for every adapter, nulls included. If listing throws, the error is logged
	 * and an empty array is returned.
	 */
	public static String[] getMacs() {
		Category logger = Category.getInstance(NAHelper.class);
		List<String> macs = new ArrayList<String>();
		RealmacFinder iph = new RealmacFinder();
		try {
			Vector<Adapterinfo> list = iph.getAdaptersWithRealMac();
			for(Adapterinfo e:list){
				macs.add(e.getRealmac());
				System.out.println(e.getRealmac());
			}
		} catch (Exception e) {
			logger.error("error", e);
		}
		String[] macss = new String[macs.size()];
		macs.toArray(macss);
		return macss;
	}

}
