package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import m.client.android.library.core.control.AbstractInterface;

/**
 * <pre>
 * ClassManager
 * Javascript연동을 위한 Bridge 역할을 하는 클래스, Singleton 방식으로 구현
 * </pre>
 */
public class ClassManager {
	/** * ClassManager 인스턴스 변수 */
	private static ClassManager instance = null;
	
	/** * RuntimeClassName 을 들고 있는 Map */
	private Map<String,Object> m_clsMap = null;
	
	/**
	 * 생성자
	 */
	private ClassManager() {

		// Holds one instance per class name, reused for every later call with that name.
		m_clsMap = new HashMap<String,Object>();

	}
		
	/**
	 * <pre>
	 * 인스턴스를 리턴한다.
	 * 이 클래스는 Singleton 방식으로 구현되었고, 다른 곳에서 인스턴스를 생성하는 것을 막는다.
	 * 따라서 이 메소드를 통해서만 사용할 수 있으며, 사용하고자 하는 곳에서는 인스턴스
	 * 객체를 얻은 다음 Method 처리를 진행한다.
	 * </pre>
	 * @return 인스턴스
	 */
	public static ClassManager getInstance() {

		// The lock is taken only while instance is null. The second check stops two threads that
		// both saw null from creating two instances.
		if (instance == null) {

			synchronized (ClassManager.class) {

				if (instance == null) {

					instance = new ClassManager();
				}
			}
		}
		return instance;
	}
		
	/**
	 * <pre>
	 * Class를 동적으로 생성하여 Method를 실행시켜주는 함수
	 * Javascript에서 InterFace를 이용하여 call한 값들을 파라미터로 받아
	 * 동적으로 클래스를 생성하고, 어떤 Method를 실행시킬지 판단하여 Method를 실행시킨다.
	 * </pre>
	 * @param clsName 콜 할 오브젝트명
	 * @param methodName 콜 할 메소드명
	 * @param clsParams 정의되어 있는 파라미터 Class 타입 Array (일반타입(Class.TYPE)일 경우 해당타입(Integer.TYPE)으로 대체누 수 있다)
	 * @param params 파라미터 값을 들고 있는 Object 타입 Array
	 * @return Object 동적함수 실행 결과
	 * @throws Exception	
	 */
	public Object invoke(String clsName, String methodName, Class[] clsParams, Object[] params) throws Exception {
		return invoke(clsName, methodName, clsParams, params, null, null);
	}
	
	/**
	 * Splits on '.' and keeps empty pieces: "a..b" gives ["a","","b"] and "" gives [""]. A Stack
	 * iterates in push order, so the pieces stay in order.
	 */
	private String[] split(String raw) {
		Stack<String> stack = new Stack<String>();
		String data ="";
		for(int i=0;i<raw.length();i++) {
			if (raw.charAt(i) == '.') {
				stack.push(data);
				data = "";
			} else { 
				data +=raw.charAt(i);
			}
		}
		stack.push(data);
		String[] result = new String[stack.size()] ;
		int i= 0;
		for(String str :stack) {
			result[i++] = str;
		}
		stack.clear();
		stack = null;
		return result;
	}
	
	/**
	 * <pre>
	 * Class를 동적으로 생성하여 Method를 실행시켜주는 함수
	 * Javascript에서 InterFace를 이용하여 call한 값들을 파라미터로 받아
	 * 동적으로 클래스를 생성하고, 어떤 Method를 실행시킬지 판단하여 Method를 실행시킨다.
	 * 
	 * 이부분은 Object 생성을 위한 Parameter Call을 별도로 처리하기 위해 추가한다.
	 * </pre>
	 * @param clsName 콜 할 오브젝트명
	 * @param methodName 콜 할 메소드명
	 * @param clsParams 정의되어 있는 파라미터 Class 타입 Array
	 * @param params 파라미터 값을 들고 있는 Object 타입 Array
	 * @param clsConstuctorParams 동적생성에 사용할 파라미터 Class타입(Class.TYPE)을 들고있는 Array
	 * @param constructorParams 동적생성에 사용될 파라미터 값
	 * @return Object 동적함수 실행 결과
	 * @throws Exception
	 */
	public Object invoke(String clsName, String methodName, Class[] clsParams, Object[] params, Class[] clsConstuctorParams, Object[] constructorParams) throws Exception {
		//Newbridging 처리
		if (methodName.contains(".")) {
			// A dotted method name needs at least four parts. Parts 1 and 2, joined by '.', must
			// appear in the lower-cased clsName, so they only match when lower case; part 3
			// becomes the method name. Example: "x.a.b.run" with class "com.a.b.Foo" calls run.
			String[] methodParts = split(methodName);
			if (clsName.toLowerCase().contains(methodParts[1] + "." + methodParts[2])) 
				methodName = methodParts[3];
			else 
				return null;
		}

		Class cls = Class.forName(clsName);	
		Method method = null;
		Method[] classMethods = cls.getMethods();
		boolean isUseMethod = false;

		// 호출할 메소드가 클래스에 존재하는지 확인
		for (Method m : classMethods)
		{
			// Only the name is checked here, and a missing name returns null rather than throwing.
			// The overload is picked later by getMethod with clsParams.
			if (m.getName().equals(methodName))
			{
				isUseMethod = true;
				Logger.i(methodName);
				break;
			}
		}

		if (!isUseMethod)
		{
			return null;
		}

		// Constructor arguments only matter on the first call for a class name; later calls reuse
		// the cached object. For an AbstractInterface, constructorParams[0] and [1] must be an
		// Activity and a WebView. They are applied again on every call that passes constructor
		// types.
		Object object = m_clsMap.get(clsName);

		if (object == null) {	
			Constructor constructor = null;
			if (clsConstuctorParams != null && clsConstuctorParams.length != 0) {
				// getConstructor needs the exact public parameter types; primitive parameters need
				// types such as Integer.TYPE.
				constructor = cls.getConstructor(clsConstuctorParams);
				object = constructor.newInstance(constructorParams);
			} else {
				constructor = cls.getConstructor();
				object = constructor.newInstance();
			}

			m_clsMap.put(clsName, object);
		}
		
		//newbridging처리
		if (object instanceof AbstractInterface && clsConstuctorParams != null && clsConstuctorParams.length != 0) {
			((AbstractInterface)object).setActivity((Activity)constructorParams[0]);
			((AbstractInterface)object).setWebview((WebView)constructorParams[1]);
			
		}
		
		// With null or empty clsParams, the no-argument method is called and params is ignored.
		if(clsParams != null && clsParams.length != 0) {		
			method = cls.getMethod(methodName, clsParams);
			return method.invoke(object, params);
		} else {
			method = cls.getMethod(methodName);
			return method.invoke(object);
		}		
	}
	

	/**
	 * <pre>
	 * 넘겨받은 오브젝트 Array로 부터 Class 타입 Array를 생성한다.
	 * </pre>
	 * @param params
	 * @return Class Array
	 */
	private Class[] getClasses(Object[] params) {

		if (params == null) {

			return null;
		}

		int i = 0;
		Class[] classes = new Class[params.length];

		for (Object object : params) {
			
			classes[i++] = object.getClass();
		}

		return classes;
	}
	
	/**
	 * 반드시 액티비티 명을 맞출 것을 전제로 작성한다.
	 * @param cxt
	 * @param actName
	 * @return
	 */
	public static Class getClass(Context cxt, String actName) {	
		Class clazz = null;
		ActivityInfo[] activities = null;
		try {
			activities = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The first pass compares only the simple class name, without case. The first match in
		// manifest order wins, so "Main" may match "SubMainActivity" if it comes first.
		for (ActivityInfo info : activities) {
			String[] nameParts = info.name.split("\\.");
			String act = nameParts[nameParts.length-1];
			if (act.toUpperCase().contains(actName.toUpperCase())) {
				try {
					clazz = Class.forName(info.name);
					break;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		//액티비티 명이 동일하지 않은 경우
		if (clazz == null) {
			// The fallback pass matches against the full name, so a package segment can match too.
			for (ActivityInfo info : activities) {
				String act = info.name;
				if (act.toUpperCase().contains(actName.toUpperCase())) {
					try {
						clazz = Class.forName(info.name);
						break;
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return clazz;
	}
}
