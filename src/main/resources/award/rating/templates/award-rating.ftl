<#if entries?has_content>
	<ol class="award-rating">
		<#list entries as curUser>
			<#assign userURL = renderResponse.createRenderURL() />

			${userURL.setParameter("mvcRenderCommandName", "/user/popup")}
			${userURL.setParameter("authValue", curUser.getScreenName())}

			<li>
				<a href="${userURL}">${htmlUtil.escape(curUser.getFullName())}</a>

				<span class="badge badge-info">${curUser.getAwardCount()}</span>
			</li>
		</#list>
	</ol>
</#if>
