/*
 * Maintains a list of frequently used contacts stored in DBCommonPhone. Tapping an entry opens the
 * dialer with its number, a long press offers edit or delete, and the add button opens an empty
 * contact form. The in-memory phoneList mirrors the database and is cleared and reloaded after
 * each add, edit or delete before the adapter is notified. When the list is empty a prompt text
 * replaces the ListView, and the ListView comes back once an entry is saved. The add/edit form
 * sets the dialog's mShowing field by reflection to keep the dialog open while the input fails
 * validation.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bobo.adapter.CommonPhoneAdapter;
import bobo.control.MBottomBar;
import bobo.db.DBCommonPhone;
import bobo.entity.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CommonPhone extends Activity implements View.OnClickListener{
	private Button btn_back,btn_add;
	private TextView txt_prompt;
	
	private ListView listview_common;
	private CommonPhoneAdapter adapter;
	private List<Phone> phoneList; //常用联系人列表
	private EditText edit_name,edit_phone;
	
	private DBCommonPhone dbCom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_phone);
		
		adapter=new CommonPhoneAdapter(this);
		dbCom=new DBCommonPhone(this);
		phoneList=new ArrayList<Phone>();
		
		initControl();
		initData();
	}
	
	@Override
	public void onClick(View v) {
		if(v==btn_back){
			finish();
		}
		else if(v==btn_add){
			showDialog(null);
		}
	}
	
	
	/**
	 * 控件初始化
	 */
	private void initControl() {
		MBottomBar mb=(MBottomBar)findViewById(R.id.mb);
		if(mb!=null){
			// The bottom bar may be absent from the layout, so it is set up only when found.
			mb.setParent(MBottomBar.COMMON, true);
		}
		
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_add=(Button)findViewById(R.id.btn_add);
		listview_common=(ListView)findViewById(R.id.listview_common);
		txt_prompt=(TextView)findViewById(R.id.txt_prompt);
		
		btn_back.setOnClickListener(this);
		btn_add.setOnClickListener(this);
	}
	

	/**
	 * 加载数据
	 */
	private void initData() {
		// phoneList is filled before setmList, so the adapter starts with the stored contacts.
		phoneList.addAll(dbCom.getPhoneList());
		adapter.setmList(phoneList);
		listview_common.setAdapter(adapter);
		
		//拨打电话
		listview_common.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Phone phone=phoneList.get(arg2);
				//执行拨号操作
				Uri telUri = Uri.parse("tel:" + phone.p_number);
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
				startActivity(intent);
			}
		});
		
		//删除或者编辑联系人
		listview_common.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				final Phone phone=phoneList.get(arg2);
				String []strItem={"编辑联系人","删除联系人"};
				
				new AlertDialog.Builder(CommonPhone.this)
				.setTitle("提示")
				.setItems(strItem, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into strItem: 0 edits, and the only other item,
						// delete, first asks for confirmation.
						if(which==0){
							//编辑联系人
							showDialog(phone);
						}
						else{
							new AlertDialog.Builder(CommonPhone.this)
							.setTitle("提示")
							.setMessage("是否删除联系人信息?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//删除联系人
									dbCom.deleteToPhone(phone);
									
									//重新更新列表
									phoneList.clear();
									phoneList.addAll(dbCom.getPhoneList());
									adapter.notifyDataSetChanged();
									
									// Removing the last contact swaps the list for the prompt
									// text.
									if(phoneList==null || phoneList.size()<1){
										txt_prompt.setVisibility(View.VISIBLE);
										listview_common.setVisibility(View.GONE);
									}
								}
							}).setNegativeButton("取消", null).create().show();
						}
					}
				}).setNegativeButton("取消", null).show();
				
				return true;
			}
		});
		
		// With no stored contacts the screen opens showing only the prompt.
		if(phoneList==null || phoneList.size()<1){
			listview_common.setVisibility(View.GONE);
			txt_prompt.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 添加或编辑联系人对话框
	 */
	private void showDialog(final Phone phone){
		LayoutInflater mInflater=LayoutInflater.from(this);
		View contactView = mInflater.inflate(R.layout.layout_contact, null);
		// edit_name and edit_phone are fields reassigned on each call, so the save handler reads
		// the views of the dialog opened most recently.
		edit_name=(EditText)contactView.findViewById(R.id.edit_name);
		edit_phone=(EditText)contactView.findViewById(R.id.edit_phone);
		
		String dialogTitle="";
		
		// A non-null phone means edit mode with the fields prefilled; null means add mode.
		if(phone!=null){
			edit_name.setText(phone.p_name);
			edit_phone.setText(phone.p_number);
			dialogTitle="编辑常用联系人";
		}
		else{
			dialogTitle="添加常用联系人";
		}
		
		new AlertDialog.Builder(this)
		.setTitle(dialogTitle)
		.setView(contactView)
		.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name=edit_name.getText().toString();
				String phoneNum=edit_phone.getText().toString();
				
				// Only names are compared; numbers may repeat. When editing, a clash counts only
				// if the name was changed and another entry already has it: renaming A to A
				// passes, while renaming A to B clashes when B exists. When adding, any entry with
				// the same name clashes. This check runs before the empty-field checks.
				boolean isHas=false;
				for(int i=0;i<phoneList.size();i++){
					Phone p=phoneList.get(i);
					//编辑联系人
					if(phone!=null){
						//如果新名称 与原来名称又不同，且已存在
						if(!phone.p_name.equals(name) && p.p_name.equals(name)){
							isHas=true;
						}
					}
					//添加联系人
					else{
						if(p.p_name.equals(name)){ //已存在
							isHas=true;
						}
					}
				}
				
				// mShowing is declared on the superclass of the AlertDialog. Setting it false
				// makes the dismissal after the button press treat the dialog as already closed,
				// so it stays on screen for corrections; true lets it close.
				try{
					//通过mShowing控制对话框是否关闭
					Field field = 
		               dialog.getClass().getSuperclass().getDeclaredField("mShowing");
		            field.setAccessible(true);
		            
		            if(isHas){
		            	Toast.makeText(CommonPhone.this, "已存在该联系人", Toast.LENGTH_SHORT).show();
		            	field.set(dialog, false);
		            }
		            else{
		            	if(name==null || name.length()<1){
		            		Toast.makeText(CommonPhone.this, "姓名不为空", Toast.LENGTH_SHORT).show();
		            		field.set(dialog, false);
		            	}
		            	else if(phoneNum==null || phoneNum.length()<1){
		            		Toast.makeText(CommonPhone.this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
		            		field.set(dialog, false);
		            	}
		            	else{
		            		// The input is valid, so the dialog is allowed to close before the
		            		// record is written.
		            		field.set(dialog, true);
		            		
		            		//机器当前时间（秒）
							Calendar date = Calendar.getInstance();
							long unixCurTime=date.getTimeInMillis()/1000;
		            		
		            		//编辑
		            		if(phone!=null){
		            			// An edit changes the passed object in place and keeps its
		            			// original time; only a new contact gets the current time in
		            			// seconds.
		            			phone.p_name=name;
		            			phone.p_number=phoneNum;
		            			//更新
		            			dbCom.updateToPhone(phone);
		            		}
		            		//添加
		            		else{
		            			Phone p=new Phone();
		            			p.p_name=name;
		            			p.p_number=phoneNum;
		            			p.time=unixCurTime;
		            			
		            			dbCom.addToPhone(p,false);
		            		}
		            		
		            		//重新更新数据
		            		phoneList.clear();
		            		phoneList.addAll(dbCom.getPhoneList());
		            		
		            		// A save made while the list was empty brings the ListView back and
		            		// hides the prompt.
		            		if(phoneList!=null && phoneList.size()>0){
		            			listview_common.setVisibility(View.VISIBLE);
		            			txt_prompt.setVisibility(View.GONE);
		            		}

		            		adapter.notifyDataSetChanged();
		            	}
		            }
				} catch (Exception e) {
		            // If the field lookup throws, the exception is printed and nothing is saved.
		            e.printStackTrace();
		        } 
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					Field field = 
		               dialog.getClass().getSuperclass().getDeclaredField("mShowing");
		            field.setAccessible(true);
		            // Cancel sets mShowing back to true, so a dialog kept open by a failed save
		            // can still be dismissed.
		            field.set(dialog, true);
				} catch (Exception e) {
		            e.printStackTrace();
		        } 
			}
		}).create().show();
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
