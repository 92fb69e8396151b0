<#if entries?has_content>
	<ul class="list-unstyled user-cards">
		<#list entries as curUser>
			<#assign userURL = renderResponse.createRenderURL() />

			${userURL.setParameter("mvcRenderCommandName", "/user/popup")}
			${userURL.setParameter("authValue", curUser.getScreenName())}

			<li>
				<a href="${userURL}">${htmlUtil.escape(curUser.getFullName())}</a>

				<span class="text-muted">${htmlUtil.escape(curUser.getJobTitle())}</span>
			</li>
		</#list>
	</ul>
</#if>
