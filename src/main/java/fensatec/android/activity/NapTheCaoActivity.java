/*
 * Lets the user top up by scratch card: they pick a carrier, enter the card code and serial, and a
 * background task sends a signed SOAP CardCharge request to the payment gateway. The response is a
 * pipe-separated string whose first field is a result code, looked up in maLoi with its message in
 * moTa. On success, a second task credits the returned amount to the user's in-app wallet through
 * WebServices, retrying up to five times. Depending on the ONLY_ADD_MONEY_TO_CARD extra, either a
 * refresh broadcast or a pay-with-wallet broadcast is then sent, and the screen closes.
 */
package fensatec.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import fensatec.android.cryptography.AESCryptString;
import fensatec.android.database.Database;
import fensatec.android.hesman.R;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class NapTheCaoActivity extends Activity {
	/**
	 * Card type sent in the request; the carrier listener sets it and napThe reads it. Because it
	 * is static, the last choice carries over to later instances of this screen.
	 */
	public static String TYPE_CARD="VIETTEL";
	public static final String VIETTEL="VIETTEL";
	public static final String VINAPHONE="VNP";
	public static final String MOBIFONE="VMS";
	/**
	 * Display name of the chosen carrier, written into the paytype text of the wallet deposit.
	 */
	private String loaiThe="Viettel";
	public static final String ONLY_ADD_MONEY_TO_CARD="ONLY_ADD_MONEY_TO_CARD";
	private Button btnNap,btnThoat;
	private RadioGroup group;
	private EditText txtMaTheCao,txtSerialTheCao;
	private RadioButton rdViettel,rdMobifone,rdVinaphone;
	private Database db;
	private SharedPreferences sp;
	private WebServices services;
	private Context context=this;
	private Activity activity=this;
	/**
	 * Stays true when the activity is opened without extras; it decides which broadcast follows a
	 * successful wallet credit.
	 */
	private boolean isOnlyAddMoneyToCard=true;//Sử dụng với chức năng thanh toán trên app...
											//Khi thanh toán xong dùng tiếp tính năng... -> Xử lý công việc tiếp theo
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nap_the_cao);
		
		db=Database.getInstance(this);
		services=new WebServices(this);
		
		sp=getSharedPreferences("MyFileRef", MODE_PRIVATE);
		group=(RadioGroup)findViewById(R.id.group);
		txtMaTheCao=(EditText)findViewById(R.id.txtMaTheCao);
		txtSerialTheCao=(EditText)findViewById(R.id.txtSerialTheCao);
		btnNap=(Button)findViewById(R.id.btnNap);
		btnThoat=(Button)findViewById(R.id.btnThoat);
		rdViettel=(RadioButton)findViewById(R.id.rdViettel);
		rdMobifone=(RadioButton)findViewById(R.id.rdMobiFone);
		rdVinaphone=(RadioButton)findViewById(R.id.rdVinaPhone);
		
		// Khi check đổi thẻ
		rdViettel.setOnClickListener(check);
		rdMobifone.setOnClickListener(check);
		rdVinaphone.setOnClickListener(check);
		
		Bundle b=getIntent().getExtras();
		if(b!=null){
			// When extras exist but lack this key, getBoolean returns false, so the payment
			// broadcast is used.
			isOnlyAddMoneyToCard=b.getBoolean(ONLY_ADD_MONEY_TO_CARD);
		}
		
		btnNap.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//Kiểm tra dữ liệu
				if(txtMaTheCao.getText().toString().equals("")
						||txtSerialTheCao.getText().toString().equals("")){
					Toast.makeText(NapTheCaoActivity.this, "Vui lòng nhập đầy đủ thông tin", Toast.LENGTH_SHORT).show();
				}
				else{
					// Only one NapTheTask runs at a time: a new one starts when none exists or the
					// previous one has FINISHED, and taps while a task is pending or running are
					// ignored.
					if(task==null){
						task=new NapTheTask();
						task.execute();
					}else {
						if(task.getStatus()==AsyncTask.Status.FINISHED){
							task=new NapTheTask();
							task.execute();
						}
					}
					
				}
			}
		});
		
		
		btnThoat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Gọi tới server Ngân Lượng để nạp tiền vào ngân lượng trước...
	 */
	private NapTheTask task=null;
	
	/////API nạp thẻ ngân lượng /////////////
	private static final String NAMESPACE= "NS";
	private static final String URL= "https://nganluong.vn/mobile_card_api.php?wsdl";
	private static final String METHOD_NAME="CardCharge";
	private static final String SOAP_ACTION="https://nganluong.vn/mobile_card_api.php/CardCharge";
	///////////////////////////////////////
	
	
	/**
	 * Nạp tiền vào ví sạp truyện
	 * @param money: Số tiền nạp 
	 * @param transaction_id: Mã token để kiểm tra (trả về từ ngân lượng)
	 */
	private boolean napTienVaoViSapBao(String money,String transaction_id){
		// Returns whether the deposit call succeeded; the caller retries on false.
		boolean kq=false;
			SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMddHHmmss");
			String currentDateTimeString = sdf.format(new Date());
			// Nạp tiền vào tài khoản trong sạp truyện
			String s="<result><ordercode>DEP-"+sp.getInt("userID",0)+
					"-"+currentDateTimeString+"</ordercode><userid>"+sp.getInt("userID",0)+"</userid>" +
							"<amount>"+money+"</amount><token>"+transaction_id+"</token>" +
									"<paytype>Nạp bằng thẻ cào "+loaiThe+"</paytype></result>";
			AESCryptString aes;
			// The XML is AES-encrypted to bytes and passed to userDeposit; any exception leaves kq
			// false, which counts as a failed attempt.
			try {
				aes = new AESCryptString();
				byte[] value=aes.encryptToByte(s);
				kq=services.userDeposit(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return kq;
	}
	
	
	/**
	 * Runs on the background thread. It builds the request from the input fields and returns the
	 * raw response text, or an empty string when there is no connection, the call fails or the
	 * response is null.
	 */
	public String napThe(){
		String merchant_id ="YOUR_MERCHANT_ID";
		String password = "YOUR_MERCHANT_PASSWORD";
		String pin_card = txtMaTheCao.getText().toString().trim(); 
		String card_serial = txtSerialTheCao.getText().toString().trim();
		String type_card = TYPE_CARD;// Loại thẻ
		String ref_code = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());//Mã đơn hàng;
		String merchant_account = "payment@merchant.example"; /* Email tài khoản Ngân Lượng */
		String client_fullname=""; 
		String client_email=""; 
		String client_mobile="";
		
		// The eight fields are joined with '|' in a fixed order: pin, card type, reference code,
		// merchant account, the three empty client fields, and the serial.
		String params= pin_card+"|"+type_card+"|"+ ref_code+"|"+ merchant_account+"|" + client_fullname+"|"+ client_email +
				"|" + client_mobile + "|" + card_serial;
		
		String s="";
		if(MyUtils.checkInternetConnection(this)){
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("merchant_id", merchant_id);
			// The checksum is the MD5 of params with '|' and the password appended, so it depends
			// on every field and must be rebuilt if any of them changes.
			request.addProperty("checksum", MyUtils.md5(params+"|"+password));
			request.addProperty("params", params);
			
			// 110 is the ksoap2 value for SOAP 1.1. dotNet makes ksoap2 serialize the request in
			// the style .NET services expect.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			// The HTTP call times out after 30000 ms.
			HttpTransportSE androidHttpTransport =  new HttpTransportSE(URL,30000);
			androidHttpTransport.debug = true;

			// Call failures are only logged; execution falls through to getResponse, whose own
			// failure is also caught, so s stays empty.
			try {
				 androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e1){
				e1.printStackTrace();
			}
			
			try{
				Object respone=envelope.getResponse();
				if(respone!=null){
					s=respone.toString();
					Log.d("tag", s);
					return s;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		return s;
		
	}
	
	/**
	 * Result codes the gateway can return; moTa holds the message at the same index, so both
	 * arrays must keep the same length and order.
	 */
	private String[] maLoi={"00","01","05","06","07","08","09","10","11","12","13"};
	
	private String[] moTa={"Giao dịch thành công","Lỗi chưa xác minh","Mã thẻ nạp không đúng hoặc đã được sử dụng","Lỗi kết nối với hệ thống xác thực thẻ","Tài khoản nhận tiền nạp không tồn tại",
					"Tài khoản truy cập hệ thống nạp thẻ tạm thời bị khóa","Khách hàng đang nạp thẻ bị khóa (do nhập sai mã thẻ liên tiếp)",
					"Không nạp được tiền vào tài khoản NgânLượng.vn","Hệ thống NgânLượng.vn không sinh được phiếu thu","Phiếu thu tại NgânLượng.vn không cập nhật được trạng thái Đã thu tiền",
					"Không chuyển tiền được vào tài khoản NgânLượng.vn của người nhận"};

	/**
	 * Shows a progress dialog while napThe runs off the UI thread, then maps the first response
	 * field to a message and, on code 00, starts the wallet credit.
	 */
	private class NapTheTask extends AsyncTask<Void, Void, String>{
		MyProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog= MyProgressDialog.show(activity,"", "");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return napThe();
		}
		
		@Override
		protected void onPostExecute(String arr) {
			dialog.dismiss(); 
			super.onPostExecute(arr);
			
			if(!arr.equals("")){
				// Fields are split on '|'. Index 0 is the code, 2 the transaction id and 3 the
				// amount, so "00|x|T1|50000" gives code 00, id T1 and amount 50000.
				String[] values=arr.split("\\|");
				if(values.length>0){
					String error_code=values[0];
					int viTri=-1;
					// A linear search over the known codes; an unknown code leaves viTri at -1,
					// and nothing is shown.
					for(int i=0;i<maLoi.length;i++){
						if(maLoi[i].equals(error_code)){
							viTri=i;
							break;
						}
					}
					
					if(viTri!=-1){
						if(viTri==0){//Nạp thẻ thành công -> Nạp tiền vào ví sạp truyện
							Toast.makeText(activity, moTa[0], Toast.LENGTH_SHORT).show();
							
							final String transaction_amount=values[3];
							final String transaction_id=values[2];
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									boolean kq=false;
									// Each attempt builds a fresh order code from the current
									// time, and the loop stops at the first success.
									for(int i=0;i<5;i++){ //Thử lại 5 lần nếu ko được mới thôi
										kq= napTienVaoViSapBao(transaction_amount,transaction_id);
										if(kq) break;
									}
							
									return kq;
								}

								@Override
								protected void onPostExecute(Boolean kq) {
									if(kq){
										try {
											// The amount is parsed only for display; a non-numeric
											// value falls back to a message without the amount.
											String str=MyUtils.formatMoney(Integer.parseInt(transaction_amount));
											Toast.makeText(context, "Đã nạp "+ str+" thành công!",Toast.LENGTH_SHORT).show();
										} catch (NumberFormatException e) {
											e.printStackTrace();
											Toast.makeText(context, "Đã nạp thành công!" ,Toast.LENGTH_SHORT).show();
										}

										//Update số tiền trong tài khoản
										if(isOnlyAddMoneyToCard){
											Intent intent=new Intent("ACTION_REFRESH_TAI_KHOAN");
											sendBroadcast(intent);	
										}else{
											Intent intent=new Intent("ACTION_THANH_TOAN_BANG_VI_SAP_BAO");
											sendBroadcast(intent);
										}
								
										// The screen closes only after a successful credit; on
										// failure it stays open with the warning toast.
										finish();//Nạp xong thì return luôn
									}
									else{
										Toast.makeText(context, "Đã nạp Ngân Lượng, nhưng chưa nạp vào Ví Sạp Truyện." ,Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						}
						else{
							// Any known non-zero code shows its description, and the fields are
							// kept for another attempt.
							String mota=moTa[viTri];
							Toast.makeText(activity, mota, Toast.LENGTH_SHORT).show();
						}
					}
				}
				else{ 
					return; 
				}
			}else{ 
				return; 
			}
		}
	}
	
	
	/**
	 * Keeps the three carrier buttons mutually exclusive by setting their checked state directly.
	 * For the chosen carrier, it sets both the card type sent in the request and the display name
	 * used in the deposit text.
	 */
	private View.OnClickListener check=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rdViettel:
					TYPE_CARD="VIETTEL";
					loaiThe="Viettel";
					rdMobifone.setChecked(false);
					rdVinaphone.setChecked(false);
					rdViettel.setChecked(true);
					break;
					
				case R.id.rdMobiFone: 
					TYPE_CARD="VMS";
					loaiThe="Mobifone";
					rdMobifone.setChecked(true);
					rdVinaphone.setChecked(false);
					rdViettel.setChecked(false);
					break;
					
				case R.id.rdVinaPhone:
					TYPE_CARD="VNP";
					loaiThe="VinaPhone";
					rdMobifone.setChecked(false);
					rdVinaphone.setChecked(true);
					rdViettel.setChecked(false);
					break;
				default:
					break;
			}
		}
	};
}
